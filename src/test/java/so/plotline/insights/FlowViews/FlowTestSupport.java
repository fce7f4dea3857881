/*
 * Test helpers for the flow views: layout and step builders that feed
 * PlotlineContentView.buildContentView under Robolectric, a listener that records calls as text, a
 * wait loop that drives the main looper, and an HTTP server on a free local port. Downloads and
 * posts run on background threads, so tests serve files from LocalServer and then call waitFor
 * until the work posted to the main thread has run.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Flows;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

// Layouts, a recording listener and a server on 127.0.0.1 for the tests.
class FlowTestSupport {
    /**
     * Children are added in argument order; with none, the layout keeps an empty list.
     */
    static StepLayout layout(String type, String value, StepLayout... children) {
        StepLayout layout = new StepLayout();
        layout.layoutType = type;
        layout.value = value;
        layout.layouts.addAll(Arrays.asList(children));
        return layout;
    }

    static FlowStep step(StepLayout root) {
        FlowStep step = new FlowStep();
        // Every step gets the id "step1", so each recorded click from a built step starts with it.
        step.stepId = "step1";
        step.layout = root;
        return step;
    }

    static View build(StepLayout root, Flows.ActionListener listener) {
        return PlotlineContentView.buildContentView(RuntimeEnvironment.getApplication(), step(root), listener);
    }

    // Runs the main looper until the condition holds, for work done on background threads.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of 25 ms, about 10 s. Each sleep gives background threads time,
        // and each idle runs what they posted to the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that is never met fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static class Clicks implements Flows.ActionListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAction(String stepId, String action, String effect, String target, String platform,
                             boolean requireDismiss, boolean isDismiss) {
            // Records one comma-joined line per call, with nulls written as "null"; a web view
            // action, which has no step id, starts with "null,".
            calls.add(stepId + "," + action + "," + effect + "," + target + "," + platform + "," + requireDismiss + "," + isDismiss);
        }
    }

    // Serves the files by path, and keeps the body of each POST.
    static class LocalServer implements AutoCloseable {
        final Map<String, byte[]> files = new HashMap<>();
        final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        final AtomicInteger requests = new AtomicInteger();
        private final HttpServer server;

        LocalServer() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                // Files are looked up by path only, so a query string doesn't affect the lookup.
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A POST's body is queued for the test and answered with 200 and no body, whatever
                // its path.
                if (exchange.getRequestMethod().equals("POST")) {
                    posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    body = new byte[0];
                }
                // A length of -1 sends the headers with no body; an unknown path gets 404 with no
                // body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
                if (body != null && body.length > 0) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
