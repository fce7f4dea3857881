/*
 * Helpers shared by the flow views: dp and screen-size arithmetic, finding and filling {{ name }}
 * tags in text, downloading bytes from a URL, and adding an image or Lottie background to a frame.
 * setBackgroundImage picks the view type, starts its load and sizes it. Images go through
 * loadImageIntoImageView, which calls download on a new thread and posts the bitmap back to the
 * main thread through a Handler on the context's main looper.
 */
package so.plotline.insights.FlowViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.StepStyles;

// Sizes, liquid tags, images and backgrounds for the flow views.
public class PlotlineFlowUtils {
    // A liquid tag, such as {{ first_name }}, and the name inside it.
    private static final Pattern LIQUID_TAG = Pattern.compile("\\{\\{\\s*(.*?)\\s*\\}\\}");

    /**
     * Uses the system display density rather than a context's; at density 2.75, 16 dp gives 44 px.
     */
    public static float pxFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    // The screen's width in dp, less the offset.
    public static int getScreenWidth(Context context, int offset) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The pixel width is divided by density and truncated before the offset is taken: 1080 px
        // at density 2.75 is 392.7, so 392, and with offset 32 the result is 360.
        return (int) (metrics.widthPixels / metrics.density) - offset;
    }

    // The screen's height in dp, less the offset.
    public static int getScreenHeight(Context context, int offset) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density) - offset;
    }

    public static List<String> fetchLiquidAttributes(String text) {
        List<String> attributes = new ArrayList<>();
        // A null text gives an empty list rather than throwing.
        if (text != null) {
            Matcher matcher = LIQUID_TAG.matcher(text);
            // The lazy .*? ends each match at the first closing braces, so "{{ a }} and {{ b }}"
            // gives two names, a and b, with surrounding spaces left to the \s* outside the group.
            while (matcher.find()) {
                attributes.add(matcher.group(1));
            }
        }
        return attributes;
    }

    // Null when a tag's name has no value, so that the text is not shown.
    public static String replaceAttributes(String text, Map<String, String> values) {
        Matcher matcher = LIQUID_TAG.matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            // A null map counts as having no values, so any tag makes the result null; text with
            // no tags is still returned as it was.
            String value = values == null ? null : values.get(matcher.group(1));
            // The first missing name ends the whole replacement, and no partial text is returned.
            if (value == null) {
                return null;
            }
            // quoteReplacement keeps $ and \ in a value literal; unquoted, "$5" would be read as a
            // group reference. For example, "Hi {{ first_name }}" with first_name=Ana gives "Hi
            // Ana".
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last tag, or the whole text when there was none.
        matcher.appendTail(replaced);
        return replaced.toString();
    }

    public static byte[] download(String url) throws IOException {
        // try-with-resources closes the stream both on success and when a read fails; any
        // IOException goes to the caller.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads chunks of up to 8192 bytes until read returns -1 at end of stream, writing
            // only the bytes each call filled.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    // Fetches and decodes the image off the main thread, then sets it on the view.
    public static void loadImageIntoImageView(String url, Context context, ImageView imageView) {
        // The handler is built here, on the calling thread, so the worker can hand the bitmap back
        // to the main looper, where view changes must run.
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            try {
                byte[] data = download(url);
                // decodeByteArray returns null for bytes it can't decode; that case is thrown so
                // it is logged the same way as a network failure.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                mainHandler.post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }).start();
    }

    public static ImageView.ScaleType getScaleType(StepStyles styles) {
        // String.valueOf turns a null fit into "null", which falls through to the crop default;
        // switching on a null String would throw NullPointerException.
        switch (String.valueOf(styles.bgImageFit)) {
            case "FIT":
                return ImageView.ScaleType.FIT_CENTER;

            case "STRETCH":
                return ImageView.ScaleType.FIT_XY;

            default:
                return ImageView.ScaleType.CENTER_CROP;
        }
    }

    /**
     * Adds the container's background, a looping Lottie animation for type LOTTIE and an image
     * otherwise, of the container's size in dp where above 0, else filling the frame. The content
     * added next draws over it.
     */
    public static void setBackgroundImage(
            Context context,
            FrameLayout frameLayout,
            String url,
            ImageView.ScaleType scaleType,
            String type,
            Float width,
            Float height
    ) {
        ImageView background;
        // LottieAnimationView is an ImageView, so both cases share one variable and the scale type
        // and size set below.
        if ("LOTTIE".equals(type)) {
            LottieAnimationView lottieAnimationView = new LottieAnimationView(context);
            // INFINITE makes the background loop rather than play once.
            lottieAnimationView.setRepeatCount(ValueAnimator.INFINITE);
            LottieCache.loadAnimationFromUrl(context, lottieAnimationView, url);
            lottieAnimationView.playAnimation();
            background = lottieAnimationView;
        } else {
            background = new ImageView(context);
            loadImageIntoImageView(url, context, background);
        }

        background.setScaleType(scaleType);
        // Width and height are unboxed here. At density 2, a width of 120 gives 240 px, and 0 or
        // less fills the frame.
        background.setLayoutParams(new FrameLayout.LayoutParams(
                width > 0 ? (int) pxFromDp(width) : FrameLayout.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) pxFromDp(height) : FrameLayout.LayoutParams.MATCH_PARENT
        ));
        frameLayout.addView(background);
    }
}
