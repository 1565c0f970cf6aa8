/*
 * Callers on any thread can enqueue; the single-thread executor sends in enqueue order, and
 * outcomes are posted to the main looper. Storing events goes through Prefs, which needs the SDK's
 * context, so Sdk.init must run before any event request is queued.
 */
package TR.network;

import TR.obvara.Event;
import TR.requests.EventRequest;
import TR.requests.Request;
import TR.requests.SendResult;
import TR.util.Prefs;
import TR.util.SdkConfig;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends requests one at a time on a background thread to the server that SdkConfig names, and
 * tells their callbacks on the main thread. The events of requests not yet completed are kept,
 * and stored under "TR Event Requests Key".
 */
public class RequestQueue {
    private static final String PENDING_EVENTS_KEY = "TR Event Requests Key";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Event> pendingEvents = new ArrayList<>();

    public void enqueue(Request request) {
        if (request instanceof EventRequest) {
            synchronized (pendingEvents) {
                // The event manager drops the stored list when too many events are pending.
                if (Prefs.get(PENDING_EVENTS_KEY, ArrayList.class) == null) {
                    // If the stored copy is missing or can't be read back, the in-memory list is
                    // emptied too, so memory never carries events the store has dropped.
                    pendingEvents.clear();
                }
                pendingEvents.addAll(((EventRequest) request).getEvents());
                // Prefs.put serializes the list inside this lock, so the stored copy is a
                // consistent snapshot.
                Prefs.put(PENDING_EVENTS_KEY, pendingEvents);
            }
        }
        // Events are recorded before sending starts, so by the time any outcome is posted they are
        // already in the list.
        executor.execute(() -> send(request));
    }

    /**
     * Forgets the events of a request that reached the server.
     */
    public void complete(SendResult result) {
        if (result.getRequest() instanceof EventRequest) {
            synchronized (pendingEvents) {
                // Event and the subclasses here define no equals, so removeAll matches the very
                // Event objects this request carried.
                pendingEvents.removeAll(((EventRequest) result.getRequest()).getEvents());
                Prefs.put(PENDING_EVENTS_KEY, pendingEvents);
            }
        }
    }

    private void send(Request request) {
        SendResult result;
        try {
            SdkConfig config = SdkConfig.getInstance();
            URL url = new URL(config.getProtocol() + "://" + config.getHost() + "/" + request.getPath());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("Accept", "application/json");
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            result = new SendResult(request, status);
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 and 404
            // give 3 and 4 and fail.
            if (status / 100 != 2) {
                connection.disconnect();
                deliverFailure(request, result, new IOException("HTTP " + status + " for " + url));
                return;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = read(in);
            }
            // An empty body, as with 204, becomes an empty object; a body that isn't a JSON object
            // throws and lands in the catch below.
            JSONObject response = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (request.getCallback() != null) {
                mainHandler.post(() -> request.getCallback().onSuccess(result, response));
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an unreadable body, is reported with
            // status -1, even if a status had been received.
            deliverFailure(request, new SendResult(request, -1), e);
        }
    }

    private void deliverFailure(Request request, SendResult result, Throwable throwable) {
        if (request.getCallback() != null) {
            mainHandler.post(() -> request.getCallback().onFailure(result, throwable));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream; decoding happens once at the end, so multibyte UTF-8
        // characters split across buffers stay intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
