// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: an HTTP request task that sends its body and reports the reply.
package com.getui.gtc.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestTask implements Runnable {

    private static final int TIMEOUT_MS = 20000;

    /** Address to send to. */
    protected String url;
    /** POST with {@link #body} when true, else GET (the connection's default). */
    protected boolean post;
    /** Request body for POST; may be null. */
    protected byte[] body;
    /** Optional receiver of the result; subclasses decide how to use it. */
    protected ResultCallback callback;

    /** The server answered 2xx. */
    public abstract void onSuccess(Map<String, List<String>> headers, byte[] response);

    /** The server answered with a non-2xx status. */
    public void onHttpError(int code) {
    }

    /** The request could not be made or read. */
    public void onError(Throwable t) {
    }

    /** Sends the request on the calling thread and reports the outcome. */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                byte[] data = body == null ? new byte[0] : body;
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                byte[] response = readAll(connection.getInputStream());
                Map<String, List<String>> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    // the status line is reported under a null key
                    if (entry.getKey() != null) {
                        headers.put(entry.getKey(), entry.getValue());
                    }
                }
                onSuccess(headers, response);
            } else {
                onHttpError(code);
            }
        } catch (Throwable t) {
            onError(t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
