/*
 * Robolectric tests for video, carousel and web view layouts, and for the video-watched action
 * posted to the API. Videos are built inside a container, found again with getVideoView and driven
 * through Robolectric shadows. The carousel is measured and laid out by hand so ViewPager2
 * attaches its pages. The web view test calls the JavaScript bridge directly and idles the main
 * looper so the reported action reaches Clicks.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.FlowViews.FlowTestSupport.build;
import static so.plotline.insights.FlowViews.FlowTestSupport.layout;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

@RunWith(RobolectricTestRunner.class)
public class VideoCarouselWebViewTest {
    /**
     * Builds a video with an overlay container inside a root container and checks the player and
     * overlay. It then seeks to the given number of seconds, so a later completion reports that
     * watch time.
     */
    private static VideoView videoOf(String seconds) {
        StepLayout video = layout("VIDEO", "http://127.0.0.1:1/v.mp4", layout("CONTAINER", "", layout("TEXT", "Watch")));
        View root = build(layout("CONTAINER", "", video), null);
        PlotlineVideoView videoView = PlotlineContentView.getVideoView(root);
        // The player is child 0, and the overlay, built as a card, is child 1.
        assertTrue(videoView.getChildAt(1) instanceof MaterialCardView);
        VideoView player = (VideoView) videoView.getChildAt(0);
        assertEquals("http://127.0.0.1:1/v.mp4", Shadows.shadowOf(player).getVideoURIString());
        // seekTo takes milliseconds, so "7" becomes 7000.
        player.seekTo(Integer.parseInt(seconds) * 1000);
        return player;
    }

    @Test
    public void videoWatchedTimeIsSavedOnlyWithAnActiveFlow() throws Exception {
        try (FlowTestSupport.LocalServer server = new FlowTestSupport.LocalServer()) {
            // Posts go to the local server, whose posts queue the test reads.
            APIHelper.baseUrl = server.url("");
            Plotline.FlowStore store = Plotline.getInstance().getFlowStore();

            // With no active flow, completion should post nothing.
            store.activeFlowId = null;
            VideoView unsaved = videoOf("3");
            Shadows.shadowOf(unsaved).getOnCompletionListener().onCompletion(null);

            store.activeFlowId = "flow1";
            store.activeJourneyId = "journey1";
            VideoView saved = videoOf("7");
            Shadows.shadowOf(saved).getOnCompletionListener().onCompletion(null);
            // Completing twice should still post only once.
            Shadows.shadowOf(saved).getOnCompletionListener().onCompletion(null);

            // The first post to arrive is the 7-second one, which shows the earlier completion
            // without a flow sent nothing. It carries the flow, step and journey ids, the action
            // name and the seconds as a string.
            JSONObject action = new JSONObject(server.posts.poll(10, TimeUnit.SECONDS));
            assertEquals("flow1,step1,journey1,videoWatched,7", String.join(",", action.getString("flowId"),
                    action.getString("stepId"), action.getString("journeyId"), action.getString("action"), action.getString("value")));
            // No second post arrives within 300 ms, so the repeated completion was not sent again.
            assertNull(server.posts.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // The flow store is shared, so the active flow is cleared for later tests.
            Plotline.getInstance().getFlowStore().activeFlowId = null;
        }
    }

    @Test
    public void textOverlayTakesItsGravityAndCorruptedVideoDropsItsContainer() {
        StepLayout video = layout("VIDEO", "http://127.0.0.1:1/v.mp4", layout("TEXT", "Watch"));
        // alignX on the overlay child sets the gravity of its FrameLayout params.
        video.layouts.get(0).alignX = "BOTTOM";
        View overlay = PlotlineContentView.getVideoView(build(layout("CONTAINER", "", video), null)).getChildAt(1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).gravity);
        // A corrupted video drops the whole container it sits in.
        video.videoSettings.isCorrupted = true;
        assertNull(build(layout("CONTAINER", "", video), null));
    }

    @Test
    public void carouselShowsOnePageAtATime() {
        StepLayout carousel = layout("CAROUSEL", "", layout("TEXT", "one"), layout("TEXT", "two"), layout("TEXT", "three"));
        carousel.width = 300f;
        carousel.height = 200f;
        PlotlineCarousel view = (PlotlineCarousel) build(carousel, null);
        // Exact 300 by 200 specs and a layout pass make the pager create and attach its pages.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);

        ViewPager2 pager = (ViewPager2) view.getChildAt(0);
        assertEquals(3, pager.getAdapter().getItemCount());
        // The pager's first child holds the attached pages, and only one is attached, filling the
        // 300 px width.
        ViewGroup pages = (ViewGroup) pager.getChildAt(0);
        assertEquals(1, pages.getChildCount());
        assertEquals(300, pages.getChildAt(0).getWidth());
        // Moving without smooth scrolling updates the current item at once.
        pager.setCurrentItem(1, false);
        assertEquals(1, pager.getCurrentItem());

        // An unresolved tag in any page makes the whole carousel unbuildable.
        carousel.layouts.add(layout("TEXT", "{{ missing }}"));
        assertNull(build(carousel, null));
    }

    @Test
    public void webViewLoadsReusesAndReportsPageActions() {
        StepLayout web = layout("WEBVIEW", "http://127.0.0.1:1/page.html");
        FlowTestSupport.Clicks clicks = new FlowTestSupport.Clicks();
        PlotlineWebView view = (PlotlineWebView) build(web, clicks);
        assertEquals("http://127.0.0.1:1/page.html", Shadows.shadowOf(view).getLastLoadedUrl());

        ((PlotlineWebView.ActionBridge) Shadows.shadowOf(view).getJavascriptInterface("ActionBridge"))
                .onAction("OPEN", "LINK", "https://example.test", "ANDROID", true, false);
        // Idling the main looper lets any work queued by the bridge run before the click list is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The step id shows as "null", and the other fields come straight from the bridge call.
        assertEquals(List.of("null,OPEN,LINK,https://example.test,ANDROID,true,false"), clicks.calls);

        // When the layout already holds a web view, build returns that same instance.
        web.webView = new PlotlineWebView(RuntimeEnvironment.getApplication(), web);
        assertSame(web.webView, build(web, clicks));
    }
}
