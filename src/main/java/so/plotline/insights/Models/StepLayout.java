package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;

// A node of a step's layout tree. Widths and heights are dp: 0 wraps the content and -1 matches the
// parent. Margin and padding run top, right, bottom, left.
public class StepLayout {
    public static final String DISTRIBUTION_TYPE_EQUAL = "EQUAL";

    public String layoutType = "";
    public StepStyles styles = new StepStyles();
    public Float layoutWeight = 0f;
    public Float width = 0f;
    public Float height = 0f;
    public String value = "";
    public String alignX = "";
    public String layoutDirection = "";
    public String distribution = "";
    public float[] margin = {0, 0, 0, 0};
    public float[] padding = {0, 0, 0, 0};
    public List<StepLayout> layouts = new ArrayList<>();
    public StepAction onAction = new StepAction();
    public VideoSettings videoSettings = new VideoSettings();
    public GridSettings gridSettings = new GridSettings();
    public LottieSettings lottieSettings = new LottieSettings();
    // The web view preloaded for this layout, when preloadWebview asked for one.
    public transient PlotlineWebView webView;
    public boolean preloadWebview = false;
}
