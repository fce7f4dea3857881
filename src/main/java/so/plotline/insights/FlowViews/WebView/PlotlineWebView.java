package so.plotline.insights.FlowViews.WebView;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import so.plotline.insights.Flows;
import so.plotline.insights.Models.StepLayout;

/**
 * Loads the page of layout.value with JavaScript on. The page reports an action with
 * ActionBridge.onAction(action, effect, target, platform, requireDismiss, isDismiss).
 */
public class PlotlineWebView extends WebView {
    private Flows.ActionListener actionListener;

    public PlotlineWebView(Context context, StepLayout layout) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ActionBridge(new Handler(context.getMainLooper())), "ActionBridge");
        loadUrl(layout.value);
    }

    public void setActionListener(Flows.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public class ActionBridge {
        private final Handler mainHandler;

        ActionBridge(Handler mainHandler) {
            this.mainHandler = mainHandler;
        }

        // Called by the page on a background thread; the listener is told on the main thread.
        @JavascriptInterface
        public void onAction(
                String action,
                String effect,
                String target,
                String platform,
                boolean requireDismiss,
                boolean isDismiss
        ) {
            mainHandler.post(() -> {
                if (actionListener != null) {
                    actionListener.onAction(null, action, effect, target, platform, requireDismiss, isDismiss);
                }
            });
        }
    }
}
