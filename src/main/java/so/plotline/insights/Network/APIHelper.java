/*
 * Sends flow actions to the host app's API server. Each call starts its own thread, builds the
 * JSON body, POSTs it to baseUrl plus /flow-action and reads the response code. Failures are only
 * logged; they are never retried or returned to the caller.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import so.plotline.insights.Helpers.DebugHelper;

public class APIHelper {
    // The API server's address, such as http://127.0.0.1:8080, given by the host app.
    public static String baseUrl;

    // Posts the flow action's values that are not null, as one JSON object, off the main thread.
    public static void saveFlowAction(
            String flowId,
            String stepId,
            String journeyId,
            String action,
            String value,
            boolean flag,
            String extra1,
            String extra2,
            String extra3
    ) {
        new Thread(() -> {
            // The try covers JSONException from put as well as network errors. flag is a
            // primitive, so it is always in the body, unlike the strings that may be null.
            try {
                // JSONObject.put leaves out a null value.
                JSONObject body = new JSONObject()
                        .put("flowId", flowId)
                        .put("stepId", stepId)
                        .put("journeyId", journeyId)
                        .put("action", action)
                        .put("value", value)
                        .put("flag", flag)
                        .put("extra1", extra1)
                        .put("extra2", extra2)
                        .put("extra3", extra3);

                // A baseUrl that is still null becomes the text "null/flow-action", which URL
                // rejects; that exception is caught and logged.
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/flow-action").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // setDoOutput must be set before getOutputStream, which sends the body.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the code completes the exchange. Any code other than 200, even another
                // 2xx, is only logged.
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    DebugHelper.log("Flow action not saved: HTTP " + code);
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }).start();
    }
}
