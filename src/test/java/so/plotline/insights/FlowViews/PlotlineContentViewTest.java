/*
 * Robolectric tests for PlotlineContentView as a whole: it builds StepLayout trees into nested
 * views, including containers, grids, horizontal scrolls and the close button. The tests also
 * cover legacy material mode, survey content, clamping sizes to the screen and the preload scans
 * over a layout tree. Most tests build a tree with the layout and step helpers, pass it to build
 * or buildContentView with a Clicks recorder, and then walk the returned views by child index.
 * Clicks stores each report as one comma-joined string of step id, action, effect, target,
 * platform, requireDismiss and isDismiss, so expected lists read in click order. Several tests
 * show that one child that can't be resolved makes the whole build return null.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.FlowViews.FlowTestSupport.build;
import static so.plotline.insights.FlowViews.FlowTestSupport.layout;
import static so.plotline.insights.FlowViews.FlowTestSupport.step;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class PlotlineContentViewTest {
    @Test
    public void readmeExampleBuildsTheStep() {
        // A real activity supplies the content frame that the built view is attached to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();

        // The README's example, as it stands there.
        StepLayout text = new StepLayout();
        text.layoutType = "TEXT";
        text.value = "Hello {{ name }}";

        StepLayout button = new StepLayout();
        button.layoutType = "BUTTON";
        button.value = "Continue";
        button.onAction.action = "NEXT";

        StepLayout root = new StepLayout();
        root.layoutType = "CONTAINER";
        root.layoutDirection = "VERTICAL";
        root.layouts.add(text);
        root.layouts.add(button);

        FlowStep step = new FlowStep();
        step.stepId = "welcome";
        step.layout = root;
        // Tag names map to values here, and the text's "{{ name }}" tag is filled from this map.
        step.liquidTagReplacements.put("name", "Ada");

        // The listener lambda forwards all seven arguments to the recorder in the same order.
        View view = PlotlineContentView.buildContentView(activity, step,
                (stepId, action, effect, target, platform, requireDismiss, isDismiss) ->
                        clicks.onAction(stepId, action, effect, target, platform, requireDismiss, isDismiss));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);

        // The returned view wraps the container's LinearLayout, which holds the children in the
        // order they were added.
        LinearLayout content = (LinearLayout) ((ViewGroup) view).getChildAt(0);
        assertEquals("Hello Ada", ((TextView) content.getChildAt(0)).getText().toString());
        content.getChildAt(1).performClick();
        // The step id comes from the FlowStep. A button with only an action reports empty effect,
        // target and platform, with requireDismiss true and isDismiss false.
        assertEquals(List.of("welcome,NEXT,,,,true,false"), clicks.calls);
    }

    @Test
    public void containerLaysOutItsChildrenAndButtonsReport() {
        StepLayout text = layout("TEXT", "Title");
        StepLayout plainButton = layout("BUTTON", "OK");
        StepLayout ownButton = layout("BUTTON", "Open");
        ownButton.onAction.action = "OPEN";
        ownButton.onAction.target = "https://example.test";
        ownButton.onAction.requireDismiss = false;
        ownButton.onAction.isDismiss = true;
        StepLayout root = layout("CONTAINER", "", text, plainButton, ownButton);
        root.layoutDirection = "HORIZONTAL";
        // EQUAL distribution should split the row evenly among the children.
        root.distribution = StepLayout.DISTRIBUTION_TYPE_EQUAL;
        root.padding = new float[]{8, 4, 8, 4};
        root.styles.bgColor = "#112233";
        root.styles.borderSize = 2f;
        root.styles.borderColor = "#FF0000";
        FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();

        MaterialCardView card = (MaterialCardView) build(root, clicks);

        LinearLayout content = (LinearLayout) card.getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, content.getOrientation());
        // With padding {8, 4, 8, 4}, the first and third values land on top and bottom and the
        // second and fourth on the sides, which gives left 4, top 8, right 4, bottom 8.
        assertEquals(Arrays.asList(4, 8, 4, 8), Arrays.asList(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
        // The background colour goes on the inner LinearLayout, while the border stroke goes on
        // the card.
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(2, card.getStrokeWidth());
        assertEquals(Color.RED, card.getStrokeColor());
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof MaterialTextView);
        // Equal distribution gives each child zero width and weight 1, so the children share the
        // row's width.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
        assertEquals(0, params.width);
        assertEquals(1f, params.weight, 0f);

        content.getChildAt(1).performClick();
        content.getChildAt(2).performClick();
        // The plain button reports the default values, and the other button reports its own
        // action, target and dismiss flags in the same positions.
        assertEquals(Arrays.asList("step1,,,,,true,false", "step1,OPEN,,https://example.test,,false,true"), clicks.calls);
        // The root has no action and effect, so it takes no click.
        assertFalse(card.hasOnClickListeners());
    }

    @Test
    public void closeButtonOnTheRootOnlyAndContainerClicks() {
        // The inner container has both an action and an effect, so, unlike a root without them, it
        // should take clicks.
        StepLayout inner = layout("CONTAINER", "", layout("TEXT", "a"));
        inner.onAction.action = "OPEN";
        inner.onAction.effect = "LINK";
        StepLayout root = layout("CONTAINER", "", inner);
        FlowStep step = step(root);
        step.showCloseButton = true;
        step.closeButtonSize = 16;
        step.closeButtonPadding = 4;
        step.closeButtonColor = "#000000";
        FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();

        MaterialCardView card = (MaterialCardView) PlotlineContentView.buildContentView(
                RuntimeEnvironment.getApplication(), step, clicks);

        // The root card holds the content at index 0 and the close button at index 1.
        assertEquals(2, card.getChildCount());
        MaterialCardView close = (MaterialCardView) card.getChildAt(1);
        // The close button's width is its size plus the padding on both sides: 16 + 4 + 4 = 24.
        assertEquals(24, close.getLayoutParams().width);
        MaterialCardView innerCard = (MaterialCardView) ((ViewGroup) card.getChildAt(0)).getChildAt(0);
        // The inner card holds only its content, so the close button is added to the root alone.
        assertEquals(1, innerCard.getChildCount());

        close.performClick();
        innerCard.performClick();
        // The close button reports null for action, effect, target and platform, with both dismiss
        // flags true. The container reports its action and effect with both flags false.
        assertEquals(Arrays.asList("step1,null,null,null,null,true,true", "step1,OPEN,LINK,,,false,false"), clicks.calls);
    }

    @Test
    public void gridRowsAndHorizontalScroll() {
        StepLayout grid = layout("GRID", "");
        for (int i = 0; i < 5; i++) {
            grid.layouts.add(layout("TEXT", "item " + i));
        }
        // Five items at two per row make rows of 2, 2 and 1.
        grid.gridSettings.numCols = 2;
        grid.gridSettings.hSpacing = 8;

        // build returns a wrapper whose first child is the column of rows.
        ViewGroup gridView = (ViewGroup) ((ViewGroup) build(grid, null)).getChildAt(0);
        assertEquals(3, gridView.getChildCount());
        ViewGroup firstRow = (ViewGroup) gridView.getChildAt(0);
        assertEquals(2, firstRow.getChildCount());
        // The second item in a row gets hSpacing as its left margin.
        assertEquals(8, ((LinearLayout.LayoutParams) firstRow.getChildAt(1).getLayoutParams()).leftMargin);
        assertEquals(1, ((ViewGroup) gridView.getChildAt(2)).getChildCount());

        StepLayout item = layout("CONTAINER", "", layout("TEXT", "x"));
        item.layouts.get(0).width = 120f;
        item.layouts.get(0).height = 80f;
        StepLayout leaf = layout("TEXT", "y");
        leaf.width = 90f;
        StepLayout scroll = layout("HORIZONTALSCROLL", "", item, leaf);
        scroll.gridSettings.numCols = 2;
        View scrollView = build(scroll, null);
        assertTrue(scrollView instanceof HorizontalScrollView);
        // The scroll view holds a content layout whose first child is the row of items.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) scrollView).getChildAt(0)).getChildAt(0);
        // A container item takes the width of its child, 120, while a leaf keeps its own width of
        // 90 and wraps its height.
        assertEquals(120, row.getChildAt(0).getLayoutParams().width);
        assertEquals(90, row.getChildAt(1).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getChildAt(1).getLayoutParams().height);

        // Zero columns make the grid unbuildable, so build returns null.
        grid.gridSettings.numCols = 0;
        assertNull(build(grid, null));
    }

    @Test
    public void legacyModeUsesAppCompatTextAndDropsShapeableImageAndCarousel() {
        // Legacy mode is a setting on the shared Plotline instance, so it is reset in finally to
        // keep other tests on the default.
        Plotline.getInstance().setShouldUseLegacyMaterial(true);
        try {
            // In legacy mode, text is an AppCompatTextView rather than a MaterialTextView, and
            // shapeable images and carousels are not built at all.
            assertTrue(build(layout("TEXT", "a"), null) instanceof AppCompatTextView);
            assertFalse(build(layout("TEXT", "a"), null) instanceof MaterialTextView);
            assertNull(build(layout("SHAPEABLEIMAGE", "http://127.0.0.1:1/a.png"), null));
            assertNull(build(layout("CAROUSEL", "", layout("TEXT", "a")), null));
        } finally {
            Plotline.getInstance().setShouldUseLegacyMaterial(false);
        }
    }

    @Test
    public void surveyContentOnlyWithoutImage() {
        Question question = new Question();
        question.content = layout("TEXT", "How was it?");
        // getSurveyContent builds the question's content layout only when there is no image URL,
        // and setting one makes it return null.
        TextView view = (TextView) PlotlineContentView.getSurveyContent(RuntimeEnvironment.getApplication(), question);
        assertEquals("How was it?", view.getText().toString());

        question.imageUrl = "http://127.0.0.1:1/q.png";
        assertNull(PlotlineContentView.getSurveyContent(RuntimeEnvironment.getApplication(), question));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void sizesClampToTheScreen() {
        // The screen is 400 by 700 dp. Widths and heights beyond it clamp to the edge, smaller
        // ones pass through, and -1 and 0 come back unchanged.
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(400f, PlotlineContentView.getWidth(context, 2000f), 0f);
        assertEquals(120f, PlotlineContentView.getWidth(context, 120f), 0f);
        assertEquals(-1f, PlotlineContentView.getWidth(context, -1f), 0f);
        assertEquals(700f, PlotlineContentView.getHeight(context, 900f), 0f);
        assertEquals(0f, PlotlineContentView.getHeight(context, 0f), 0f);
    }

    @Test
    public void preloadScans() {
        StepLayout image = layout("IMAGE", "http://h/img.png");
        StepLayout video = layout("VIDEO", "http://h/v.mp4");
        video.videoSettings.playButtonUrl = "http://h/play.png";
        StepLayout text = layout("TEXT", "Hi {{ name }}, {{plan}}");
        text.styles.fontUrl = "http://h/font.ttf";
        text.styles.fontFamily = "Body";
        StepLayout web = layout("WEBVIEW", "http://h/page");
        web.preloadWebview = true;
        StepLayout lottie = layout("LOTTIE", "http://h/a.json");
        // One root holds one layout of each kind the scans look for, plus a WEBVIEW without
        // preloading and a Lottie background on the root.
        StepLayout root = layout("CONTAINER", "", image, video, text, web, layout("WEBVIEW", "http://h/other"), lottie);
        root.styles.bgImage = "http://h/bg.json";
        root.styles.bgImageType = "LOTTIE";

        // Image URLs come back in tree order and include a video's play button URL, but not the
        // root's Lottie background.
        assertEquals(Arrays.asList("http://h/img.png", "http://h/play.png"), PlotlineContentView.fetchImageResourcesList(root));
        assertEquals(List.of(video), PlotlineContentView.fetchVideoResources(root));
        // The text's font becomes a single PLFont that carries its URL.
        List<PLFont> fonts = PlotlineContentView.fetchFontResourcesList(root);
        assertEquals(1, fonts.size());
        assertEquals("http://h/font.ttf", fonts.get(0).url);
        // Tag names come back without braces or surrounding spaces, whether the tag had spaces or
        // not.
        assertEquals(Arrays.asList("name", "plan"), PlotlineContentView.fetchAttributesToReplace(root));
        // Only the web view marked for preloading is returned.
        assertEquals(List.of(web), PlotlineContentView.fetchWebViewLayouts(root));
        // Lottie URLs list the root's background first, then the Lottie child.
        assertEquals(Arrays.asList("http://h/bg.json", "http://h/a.json"), PlotlineContentView.fetchLottieLayouts(root));
    }

    @Test
    public void unknownLayoutTypeDropsItsContainer() {
        // An unknown layout type such as SLIDER makes its parent container return null, while the
        // same container without it builds.
        assertNull(build(layout("CONTAINER", "", layout("TEXT", "a"), layout("SLIDER", "")), null));
        assertNotNull(build(layout("CONTAINER", "", layout("TEXT", "a")), null));
    }
}
