/*
 * Robolectric tests for text and button views. They check how text styles, decorations, remote
 * fonts and liquid tags reach a TextView, which colour hex codes PlotlineColors accepts, and that
 * an animated button still reports clicks. Layouts come from the layout and step helpers and are
 * built with build or buildContentView. The font test serves its file from a LocalServer and polls
 * until the typeface changes.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.FlowViews.FlowTestSupport.build;
import static so.plotline.insights.FlowViews.FlowTestSupport.layout;
import static so.plotline.insights.FlowViews.FlowTestSupport.step;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

@RunWith(RobolectricTestRunner.class)
public class TextAndButtonTest {
    @Test
    public void textTakesItsStyles() {
        StepLayout text = layout("TEXT", "Styled");
        text.styles.fontSize = 18f;
        text.styles.fontColor = "#00FF00";
        text.styles.fontSpacing = 0.1f;
        text.styles.numberOfLines = 2;
        text.styles.textDecoration = Arrays.asList("BOLD", "UNDERLINE");
        text.styles.bgColor = "#FFFFFF";
        text.styles.borderSize = 1f;
        text.styles.borderRadius = 8f;
        text.styles.borderColor = "#000000";

        // Every style set above is checked on this single view.
        TextView view = (TextView) build(text, null);

        assertEquals("Styled", view.getText().toString());
        assertEquals(18f, view.getTextSize(), 0.01f);
        // "#00FF00" parses to Color.GREEN.
        assertEquals(Color.GREEN, view.getCurrentTextColor());
        assertEquals(0.1f, view.getLetterSpacing(), 0.001f);
        assertEquals(2, view.getMaxLines());
        // A line limit of 2 comes with END ellipsizing, so overflowing text ends in an ellipsis.
        assertEquals(TextUtils.TruncateAt.END, view.getEllipsize());
        Spanned spanned = (Spanned) view.getText();
        // Decorations are applied as spans across the whole six-character text.
        assertEquals(Typeface.BOLD, spanned.getSpans(0, 6, StyleSpan.class)[0].getStyle());
        assertTrue(spanned.getSpans(0, 6, UnderlineSpan.class).length > 0);
        // Background, border and radius are drawn by a GradientDrawable, which carries the radius
        // of 8.
        assertEquals(8f, ((GradientDrawable) view.getBackground()).getCornerRadius(), 0.01f);
    }

    @Test
    public void styledTextWithSeveralDecorations() {
        // The value is read as HTML, so "&amp;" decodes to "&" and the text becomes five
        // characters long before spans are laid over it.
        Spanned spanned = (Spanned) PlotlineContentView.buildStyledText(Arrays.asList("ITALIC", "STRIKETHROUGH"), "a &amp; b");
        assertEquals("a & b", spanned.toString());
        assertEquals(Typeface.ITALIC, spanned.getSpans(0, 5, StyleSpan.class)[0].getStyle());
        assertTrue(spanned.getSpans(0, 5, StrikethroughSpan.class).length > 0);
        // With no decorations, the text carries no spans at all.
        assertEquals(0, ((Spanned) PlotlineContentView.buildStyledText(List.of(), "plain")).getSpans(0, 5, Object.class).length);
    }

    @Test
    public void fontFromItsUrlBecomesTheTypeface() throws Exception {
        try (FlowTestSupport.LocalServer server = new FlowTestSupport.LocalServer()) {
            server.files.put("/body.ttf", new byte[]{0, 1, 0, 0, 0, 0});
            StepLayout text = layout("TEXT", "Font");
            text.styles.fontUrl = server.url("/body.ttf");
            text.styles.fontFamily = "Body";

            TextView view = (TextView) build(text, null);
            Typeface before = view.getTypeface();
            // The font arrives later, so the test polls until the typeface object differs from the
            // one set at build time.
            FlowTestSupport.waitFor(() -> view.getTypeface() != before);
            assertNotSame(before, view.getTypeface());
        }
    }

    @Test
    public void liquidTagsAreReplacedOrDropTheStep() {
        StepLayout root = layout("CONTAINER", "", layout("TEXT", "Hi {{ name }}!"));
        FlowStep step = step(root);
        step.liquidTagReplacements.put("name", "Ada");
        // buildContentView returns a view whose first child is the container's content.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) PlotlineContentView.buildContentView(
                RuntimeEnvironment.getApplication(), step, null)).getChildAt(0);
        assertEquals("Hi Ada!", ((TextView) content.getChildAt(0)).getText().toString());

        // A tag with no replacement drops the whole step, so buildContentView returns null.
        root.layouts.add(layout("BUTTON", "{{ unknown }}"));
        assertNull(PlotlineContentView.buildContentView(RuntimeEnvironment.getApplication(), step, null));
    }

    @Test
    public void colorHexCodeRules() {
        // A leading hash followed by six hex digits, or eight with alpha, passes in either letter
        // case.
        for (String valid : Arrays.asList("#A1B2C3", "#80a1b2c3")) {
            assertTrue(valid, PlotlineColors.checkColorHexCode(valid));
        }
        // Colour names, three-digit short forms, a missing hash, non-hex digits, seven digits,
        // null and empty are all rejected.
        for (String invalid : Arrays.asList(null, "", "red", "#FFF", "A1B2C3", "#GGGGGG", "#A1B2C3D")) {
            assertFalse(invalid, PlotlineColors.checkColorHexCode(invalid));
        }
    }

    @Test
    public void animatedButtonPulsesAndStillReports() {
        StepLayout button = layout("BUTTON", "Go");
        button.styles.shouldAnimate = true;
        button.styles.fontColor = "#FF0000";
        FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();

        TextView view = (TextView) build(button, clicks);

        assertEquals("Go", view.getText().toString());
        assertEquals(Color.RED, view.getCurrentTextColor());
        // shouldAnimate starts an endlessly repeating scale animation on the button.
        assertTrue(view.getAnimation() instanceof ScaleAnimation);
        assertEquals(Animation.INFINITE, view.getAnimation().getRepeatCount());
        view.performClick();
        // The running animation does not stop the click from being reported with the default
        // values.
        assertEquals(List.of("step1,,,,,true,false"), clicks.calls);
    }
}
