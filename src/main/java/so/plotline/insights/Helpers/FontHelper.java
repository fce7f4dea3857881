package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Models.PLFont;

public class FontHelper {
    public interface TypefaceCallback {
        // Null when the font could not be had.
        void onTypefaceLoaded(Typeface typeface);
    }

    /**
     * Fetches the font file into the cache directory off the main thread, reusing one fetched
     * before, and hands its typeface to the callback on the main thread.
     */
    public static void loadTypeface(Context context, PLFont font, TypefaceCallback callback) {
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            Typeface typeface = null;
            try {
                File file = new File(context.getCacheDir(), "font_" + Integer.toHexString(font.url.hashCode()));
                if (!file.exists()) {
                    File partFile = new File(file.getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(partFile)) {
                        out.write(PlotlineFlowUtils.download(font.url));
                    }
                    partFile.renameTo(file);
                }
                typeface = Typeface.createFromFile(file);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
            Typeface loaded = typeface;
            mainHandler.post(() -> callback.onTypefaceLoaded(loaded));
        }).start();
    }
}
