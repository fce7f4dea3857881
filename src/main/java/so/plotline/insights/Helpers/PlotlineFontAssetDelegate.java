package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

// Gives a Lottie text layer the app's font of its family, from assets/fonts/<family>.ttf, or the
// default typeface when the app has no such font.
public class PlotlineFontAssetDelegate extends FontAssetDelegate {
    private final AssetManager assetManager;

    public PlotlineFontAssetDelegate(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    @Override
    public Typeface fetchFont(String fontFamily) {
        try {
            return Typeface.createFromAsset(assetManager, "fonts/" + fontFamily + ".ttf");
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
