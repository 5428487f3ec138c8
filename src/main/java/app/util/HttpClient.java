/*
 * get and post both go through request, which opens an HttpURLConnection on a pooled thread,
 * writes a form body when there is one, reads the whole reply as UTF-8 and hands the result to the
 * main thread's Handler. Exactly one of onSuccess or onError runs for each call.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP calls on a background thread; the callback runs on the main thread. An IO error or a
 * status outside 2xx goes to onError.
 */
public class HttpClient {

    /**
     * A cached pool creates threads as needed, so many calls can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface HttpCallback {
        void onSuccess(String result);

        void onError(String msg);
    }

    public static void get(String url, HttpCallback callback) {
        // A null body is what marks the call as a GET.
        request(url, null, callback);
    }

    /** Sends the params form-encoded; a null value is sent empty. */
    public static void post(String url, Map<String, ?> params, HttpCallback callback) {
        // Example: a then "x y", b then null gives "a=x+y&b="; keys and values are URL-encoded as
        // UTF-8.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            Object value = entry.getValue();
            body.append(encode(entry.getKey())).append('=').append(encode(value == null ? "" : value.toString()));
        }
        request(url, body.toString(), callback);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this cannot be reached.
            throw new AssertionError(e);
        }
    }

    private static void request(String url, String body, HttpCallback callback) {
        executor.execute(() -> {
            boolean ok = false;
            String result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Only 2xx counts as success; for 404 onError gets "HTTP 404".
                ok = code >= 200 && code < 300;
                result = ok ? read(connection.getInputStream()) : "HTTP " + code;
                connection.disconnect();
            } catch (IOException e) {
                // onError gets the exception's class name and message.
                result = e.toString();
            }
            final boolean success = ok;
            final String text = result;
            // A new Handler on the main looper per call delivers the result on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (success) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(text);
                }
            });
        });
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream once the body is read, on success or failure.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
