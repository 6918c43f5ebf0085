package com.a27.app;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The shop's server, called with the web session that the WebView holds for the app's origin. The
 * origin is the system property a27.origin, https://app.example unless set.
 */
final class NativeApi {

    private NativeApi() {
    }

    static String origin() {
        return System.getProperty("a27.origin", "https://app.example");
    }

    /** The WebView's session cookie for the origin, "" when signed out. */
    static String access() {
        String cookie = CookieManager.getInstance().getCookie(origin());
        return cookie == null ? "" : cookie;
    }

    /** POSTs body as JSON, or GETs when body is null, and returns the answer's JSON object. */
    static JSONObject call(String path, JSONObject body) throws Exception {
        return new JSONObject(fetch(origin() + path, body));
    }

    static String fetch(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Cookie", access());
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String text;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            text = in == null ? "" : read(in);
        } finally {
            connection.disconnect();
        }
        if (status >= 400) {
            String message = text.startsWith("{") ? new JSONObject(text).optString("error") : "";
            throw new IOException(message.isEmpty() ? "El servidor respondió " + status + "." : message);
        }
        return text;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) text.write(buffer, 0, read);
        return text.toString("UTF-8");
    }
}
