/*
 * Sends JSON POST requests with Basic authorization built from an account and key, and retries on
 * I/O errors. post blocks and turns a non-2xx status into an IOException. postAsync sends on a new
 * thread and hands the body to onResponseReceived or onFailure. Both go through send, and every
 * attempt reads the shared timeout, so setTimeout affects only attempts made after it.
 */
package io.presage.sdk;

import android.os.Handler;
import android.util.Base64;

import http.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the ad server over HTTP.
 */
public class Requester {

    private final String baseUrl;
    private final Session session;
    /**
     * Connect and read timeout in seconds; 0 waits without limit.
     */
    private int timeout;

    public Requester(String baseUrl, Session session) {
        this.baseUrl = baseUrl;
        this.session = session;
    }

    public String getEndpoint(String name) {
        return baseUrl + name;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Tries the post up to attempts times and throws when no try gets a 2xx answer.
     */
    public Response post(String url, Credentials credentials, int attempts, String json) throws IOException {
        // send retries only on IOException, so an error status is returned from the first attempt
        // that gets one and is not tried again.
        Response response = send(url, credentials, attempts, json);
        if (response.statusCode / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode + " from " + url);
        }
        return response;
    }

    /**
     * Posts on a thread of its own. The callback runs on callbackHandler, or on that thread when
     * it is null.
     */
    public void postAsync(final String url, final Credentials credentials, final int attempts, final String json,
                          final ResponseCallback callback, final Handler callbackHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response sent;
                try {
                    sent = send(url, credentials, attempts, json);
                } catch (IOException e) {
                    // No answer came back.
                    sent = new Response(0, null);
                }
                final Response response = sent;
                Runnable result = new Runnable() {
                    @Override
                    public void run() {
                        // A lost request has status 0 and a null body, so it goes to onFailure
                        // with null.
                        if (response.statusCode / 100 == 2) {
                            callback.onResponseReceived(response.getBody().asString());
                        } else {
                            callback.onFailure(response.statusCode, response.getBody().asString());
                        }
                    }
                };
                // With a handler, the callback runs on that handler's thread, for example the main
                // looper.
                if (callbackHandler != null) {
                    callbackHandler.post(result);
                } else {
                    result.run();
                }
            }
        }).start();
    }

    private Response send(String url, Credentials credentials, int attempts, String json) throws IOException {
        // Thrown only when attempts is zero or less; otherwise the last attempt's exception
        // replaces it.
        IOException failure = new IOException("no attempt made");
        for (int i = 0; i < attempts; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // A timeout of 0 times 1000 is 0, which HttpURLConnection treats as no limit.
                connection.setConnectTimeout(timeout * 1000);
                connection.setReadTimeout(timeout * 1000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // For account a and key k this is "a:k", which encodes to "YTpr". NO_WRAP keeps a
                // line break out of the header.
                String account = credentials.getAccount() + ":" + credentials.getKey();
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above have their body on the error stream, which may be
                // null; read returns "" in that case.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                return new Response(status, read(in));
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects raw bytes in 8 KB chunks and decodes them as UTF-8 only at the end, so a
            // character split across two chunks stays whole.
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
