/*
 * A lazily created singleton that keeps each URL's loaded composition in a map, so later views
 * reuse it without loading it again. Compositions enter the map only in the success listener of
 * LottieCompositionFactory.fromUrl.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The Lottie compositions loaded so far, by URL.
public class LottieCache {
    private static LottieCache instance;

    private final Map<String, LottieComposition> compositions = new ConcurrentHashMap<>();

    /**
     * synchronized keeps two threads from each creating their own instance.
     */
    public static synchronized LottieCache getInstance() {
        if (instance == null) {
            instance = new LottieCache();
        }
        return instance;
    }

    public LottieComposition get(String url) {
        return compositions.get(url);
    }

    // Sets the cached composition of the URL on the view, or loads, caches and then sets it.
    public static void loadAnimationFromUrl(Context context, LottieAnimationView view, String url) {
        LottieComposition cached = getInstance().get(url);
        if (cached != null) {
            view.setComposition(cached);
            return;
        }

        // Only a successful load is cached. On failure the error is logged and the view gets no
        // composition, so a later call tries the URL again.
        LottieCompositionFactory.fromUrl(context, url)
                .addListener(composition -> {
                    getInstance().compositions.put(url, composition);
                    view.setComposition(composition);
                })
                .addFailureListener(error -> DebugHelper.log("Lottie animation not loaded from " + url + ": " + error));
    }
}
