package de.dormelio.nichtraucher.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts {@link #params} form-encoded to {@link #url} on a background thread, parses the reply and
 * then tells its {@link NetworkCallback} on the main thread. A reply that starts with "[" lands in
 * {@link #result}, one that starts with "{" in {@link #responseObject}.
 */
public class NetworkRequest {

    public Context context;
    public String url;
    public HashMap<String, String> params;
    public String requestName;

    public JSONArray result;
    public JSONObject responseObject;

    public boolean isRunning = false;
    // No reply at all, an HTTP error status, or a reply that is not JSON.
    public boolean hasError = false;
    // The server answered with an empty body.
    public boolean hasNoData = false;

    private NetworkCallback callback;
    private Activity activity;
    private Thread thread;
    /**
     * Volatile because cancel() reads it on the calling thread while the worker sets and clears
     * it.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set by cancel() and read by the worker right after the connection is opened.
     */
    private volatile boolean cancelled = false;
    // Counts execute() and cancel() calls; a finished run only reports if it is still the latest.
    private int runId = 0;

    public NetworkRequest(NetworkCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * The callback is delivered through this activity's UI thread; without one it goes through
     * the main looper.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears the previous outcome first, so a reused request never reports an old result or flag.
     */
    public void execute() {
        result = null;
        responseObject = null;
        hasError = false;
        hasNoData = false;
        cancelled = false;
        isRunning = true;
        // Captured per run, so a finish posted by an earlier run, or after cancel(), sees a newer
        // id and is dropped.
        final int thisRun = ++runId;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Network I/O and JSON parsing stay on the worker; only the field writes below run
                // on the main thread.
                final Object reply = parseReply(postParams());

                Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        // cancel() runs on this same thread, so a cancelled request stays silent.
                        if (thisRun != runId) {
                            return;
                        }
                        // A non-null reply is JSON or "" (empty body); null covers every failure,
                        // so it lands in hasError.
                        if (reply instanceof JSONArray) {
                            result = (JSONArray) reply;
                        } else if (reply instanceof JSONObject) {
                            responseObject = (JSONObject) reply;
                        } else if ("".equals(reply)) {
                            hasNoData = true;
                        } else {
                            hasError = true;
                        }
                        isRunning = false;
                        if (callback != null) {
                            callback.onRequestFinished();
                        }
                    }
                };
                if (activity != null) {
                    activity.runOnUiThread(finish);
                } else {
                    new Handler(Looper.getMainLooper()).post(finish);
                }
            }
        }, "NetworkRequest " + requestName);
        thread.start();
    }

    /**
     * Stops a running request. Its callback is not called any more.
     */
    public void cancel() {
        // Bumped first, so a finish already queued on the main thread sees a stale id and returns
        // without calling back.
        runId++;
        cancelled = true;
        isRunning = false;
        if (thread != null) {
            // Interrupting alone does not end a blocking socket read; the disconnect below does.
            thread.interrupt();
        }
        // Local copy, because the worker's finally block may clear the field at any moment.
        final HttpURLConnection openConnection = connection;
        if (openConnection != null) {
            // The disconnect runs on its own thread, off the thread that called cancel().
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openConnection.disconnect();
                }
            }).start();
        }
    }

    /**
     * Runs on the background thread. Returns the reply body, or null when there is none (no
     * connection, HTTP error status, cancelled).
     */
    private String postParams() {
        HttpURLConnection urlConnection = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    body.append('=');
                    // A null value is sent as an empty one: {a=null} becomes "a=". Pairs follow
                    // HashMap order, not insertion order.
                    body.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] bodyBytes = body.toString().getBytes(Charset.forName("UTF-8"));

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the check: a cancel() after this line disconnects it, and one
            // before it is caught by the check.
            connection = urlConnection;
            if (cancelled) {
                return null;
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The byte count of the encoded body, so the declared length matches what is written.
            urlConnection.setFixedLengthStreamingMode(bodyBytes.length);

            OutputStream out = urlConnection.getOutputStream();
            out.write(bodyBytes);
            out.close();

            // 4xx and 5xx count as no reply; getInputStream() would throw for them anyway.
            if (urlConnection.getResponseCode() >= 400) {
                return null;
            }

            InputStream in = urlConnection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Cleared only if the field still holds this run's connection, because a newer run may
            // have set its own.
            if (connection == urlConnection) {
                connection = null;
            }
        }
    }

    /**
     * Runs on the background thread. Returns the JSONArray or JSONObject the reply holds (by its
     * first character), "" for an empty reply, or null for no reply or one that is not JSON.
     */
    private Object parseReply(String reply) {
        if (reply == null) {
            return null;
        }
        // A body of only whitespace counts as empty (hasNoData).
        String text = reply.trim();
        if (text.isEmpty()) {
            return "";
        }
        try {
            if (text.charAt(0) == '[') {
                return new JSONArray(text);
            } else if (text.charAt(0) == '{') {
                return new JSONObject(text);
            }
        } catch (JSONException e) {
            return null;
        }
        // Text starting with anything but "[" or "{" is treated as not JSON.
        return null;
    }
}
