/*
 * Robolectric tests for how media layouts become views: images, shapeable images, container
 * backgrounds, Lottie animations and reward elements. Each test fills in StepLayout models with
 * the layout helper and turns them into views with build. It then checks the view tree, scale
 * types, sizes and the click reports gathered by Clicks. Tests that need real bytes serve them
 * from a LocalServer and poll with waitFor, because the loaded drawable or composition only
 * appears later.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.FlowViews.FlowTestSupport.build;
import static so.plotline.insights.FlowViews.FlowTestSupport.layout;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.imageview.ShapeableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import so.plotline.insights.Helpers.PlotlineFontAssetDelegate;
import so.plotline.insights.Models.StepLayout;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * A minimal Lottie document with a 10 by 10 frame, 30 frames at 30 per second and an empty
     * layer list, which is enough for a composition to be produced.
     */
    private static final byte[] LOTTIE_JSON =
            "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":10,\"h\":10,\"layers\":[]}".getBytes(StandardCharsets.UTF_8);

    /**
     * Encodes a blank 4 by 4 RGB image as PNG, so the server returns bytes that an image decoder
     * accepts.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void imageLoadsFromItsUrlAndClicksReportUnlessEffectIsNone() throws Exception {
        try (FlowTestSupport.LocalServer server = new FlowTestSupport.LocalServer()) {
            server.files.put("/a.png", png());
            StepLayout image = layout("IMAGE", server.url("/a.png"));
            image.onAction.action = "OPEN";
            StepLayout silent = layout("IMAGE", server.url("/a.png"));
            // Effect NONE should make this copy report nothing when it is clicked.
            silent.onAction.effect = "NONE";
            FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();

            ImageView imageView = (ImageView) build(image, clicks);
            ImageView silentView = (ImageView) build(silent, clicks);
            // Waiting for the drawable shows that the image was fetched from the served URL before
            // any clicks are checked.
            FlowTestSupport.waitFor(() -> imageView.getDrawable() != null);

            imageView.performClick();
            silentView.performClick();
            // Only the first click is recorded: step id, its OPEN action, empty effect, target and
            // platform, then requireDismiss true and isDismiss false as the reported defaults.
            assertEquals(List.of("step1,OPEN,,,,true,false"), clicks.calls);
        }
    }

    @Test
    public void shapeableImageGetsItsCornerRadius() {
        // Only the shape is checked here, not whether the image loads.
        StepLayout image = layout("SHAPEABLEIMAGE", "http://127.0.0.1:1/none.png");
        image.styles.borderRadius = 12f;
        ShapeableImageView view = (ShapeableImageView) build(image, null);
        // The corner size is read against a 100 by 100 box, and the expected value is the
        // borderRadius of 12.
        assertEquals(12f, view.getShapeAppearanceModel().getTopLeftCornerSize().getCornerSize(new RectF(0, 0, 100, 100)), 0.01f);
    }

    @Test
    public void containerBackgroundImageOrLottieSitsBehindTheContent() {
        // Both background types run through the same checks, and they differ only in the view
        // class that gets built.
        for (String type : List.of("IMAGE", "LOTTIE")) {
            StepLayout root = layout("CONTAINER", "", layout("TEXT", "over"));
            root.styles.bgImage = "http://127.0.0.1:1/bg";
            root.styles.bgImageType = type;
            root.styles.bgImageFit = "STRETCH";
            root.width = 100f;

            ViewGroup card = (ViewGroup) build(root, null);
            // The tree goes from the card to a wrapper to a FrameLayout. The FrameLayout's first
            // child is the background and its second holds the content, so the background is drawn
            // first and sits beneath the text.
            FrameLayout frame = (FrameLayout) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
            ImageView background = (ImageView) frame.getChildAt(0);
            // LottieAnimationView is an ImageView, so one cast serves both cases, and the class
            // shows which background type was built.
            assertEquals(type.equals("LOTTIE"), background instanceof LottieAnimationView);
            // STRETCH fit maps to FIT_XY, and the background takes the root's width of 100.
            assertEquals(ImageView.ScaleType.FIT_XY, background.getScaleType());
            assertEquals(100, background.getLayoutParams().width);
            assertTrue(((ViewGroup) frame.getChildAt(1)).getChildAt(0) instanceof TextView);
        }
    }

    @Test
    public void lottieLoadsFromItsUrlThenFromTheCache() throws Exception {
        try (FlowTestSupport.LocalServer server = new FlowTestSupport.LocalServer()) {
            server.files.put("/anim.json", LOTTIE_JSON);
            StepLayout lottie = layout("LOTTIE", server.url("/anim.json"));
            lottie.lottieSettings.repeat = true;
            lottie.lottieSettings.speed = 2f;
            lottie.lottieSettings.shouldUseFontDelegate = true;

            // The repeat and speed settings map straight onto the built view.
            LottieAnimationView first = (LottieAnimationView) build(lottie, null);
            // Robolectric's animator keeps an INFINITE repeat count as 1; without repeat it stays 0.
            assertEquals(1, first.getRepeatCount());
            assertEquals(2f, first.getSpeed(), 0f);
            // The composition arrives later from the server, so the test polls until it is set.
            FlowTestSupport.waitFor(() -> first.getComposition() != null);

            LottieAnimationView second = (LottieAnimationView) build(lottie, null);
            // A second build with the same URL gets the same composition object, and the server
            // counts one request, so the second load came from the cache.
            assertSame(first.getComposition(), second.getComposition());
            assertEquals(1, server.requests.get());
            // A text layer whose font the app lacks gets the default typeface.
            assertSame(Typeface.DEFAULT, new PlotlineFontAssetDelegate(first.getContext().getAssets()).fetchFont("Missing"));
        }
    }

    @Test
    public void rewardShowsItsChildrenElseBuildsAsLottie() {
        // With children, a reward builds as a RewardsElement, with a column of the children at
        // index 0 and the animation at index 1.
        StepLayout reward = layout("REWARD", "http://127.0.0.1:1/confetti.json", layout("TEXT", "You won"));
        RewardsElement element = (RewardsElement) build(reward, null);
        LinearLayout column = (LinearLayout) element.getChildAt(0);
        assertEquals("You won", ((TextView) column.getChildAt(0)).getText().toString());
        assertTrue(element.getChildAt(1) instanceof LottieAnimationView);

        // Without children, a reward is only the Lottie view, and null lottieSettings fall back to
        // speed 1.
        assertTrue(build(layout("REWARD", "http://127.0.0.1:1/confetti.json"), null) instanceof LottieAnimationView);
        StepLayout noSettings = layout("REWARD", "http://127.0.0.1:1/confetti.json");
        noSettings.lottieSettings = null;
        assertEquals(1f, ((LottieAnimationView) build(noSettings, null)).getSpeed(), 0f);
        // An empty URL with no children gives no view at all, while children alone are enough for
        // a reward to build.
        assertNull(build(layout("REWARD", ""), null));
        assertNotNull(build(layout("REWARD", "", layout("TEXT", "a")), null));
    }
}
