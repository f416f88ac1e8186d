/*
 * Posts a body over HttpURLConnection on a new thread per request and reports back on that same
 * thread. It delivers either the whole 2xx body as UTF-8 text or the exception that stopped the
 * request. The callback therefore never runs on the calling thread; GatewayAuthHelper moves
 * results to the main thread itself.
 */
package com.ixrenix.jiyansdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpRequest {

    /**
     * Posts the body on a background thread. A 2xx answer's body goes to onResponse; no connection,
     * or any other status, goes to onFailure.
     */
    public static void postRequest(final Map<String, String> headers, final String url, final String body, final HttpRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                        // A failure to connect throws from getOutputStream above or from here, and
                        // so reaches onFailure.
                        int status = connection.getResponseCode();
                        if (status < 200 || status > 299) {
                            // A 404, say, becomes IOException("HTTP 404 " + url) and goes to
                            // onFailure without the body being read.
                            throw new IOException("HTTP " + status + " " + url);
                        }
                        response = read(connection.getInputStream());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                // Called outside the try, so an exception thrown inside onResponse is not reported
                // a second time through onFailure.
                callback.onResponse(response);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
