/*
 * Client for the business JSON endpoints over HttpURLConnection. request builds the URL and sends
 * a GET, or a POST with a UTF-8 JSON payload when a body is given. It accepts the reply only if
 * the HTTP code is 2xx and the envelope's status field equals "success", and it returns the
 * envelope's data member. Malformed JSON, timeouts and I/O errors all become Failure, carrying the
 * HTTP status (0 when there is none) and a user-facing message. object and list narrow data to the
 * expected JSON type.
 */
package com.galrabex.qrbox.kiosk;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BusinessApi {
    static final String HOST = "https://control.kiosk-vendor.example";
    private static final String BASE = HOST + "/api/business/";

    /**
     * Takes alternating key/value arguments and skips null values instead of storing them; for
     * example, json("a", 1, "b", null) gives {"a":1}. An odd count or a non-String key throws at
     * runtime.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                if (values[i + 1] != null) object.put((String)values[i], values[i + 1]);
            }
            return object;
        } catch (JSONException error) {
            // JSONObject.put rejects values such as non-finite doubles, and that error surfaces
            // here as an unchecked exception.
            throw new IllegalArgumentException(error);
        }
    }

    Object request(String endpoint, String token, JSONObject body,
                   String... query) throws Exception {
        // Endpoints starting with "/" resolve against the host root and the rest against the
        // business prefix; for example, "devices" becomes HOST + "/api/business/devices".
        Uri.Builder target = Uri.parse(endpoint.startsWith("/") ? HOST + endpoint : BASE + endpoint).buildUpon();
        // query holds alternating name/value pairs that appendQueryParameter encodes; an odd count
        // throws.
        for (int i = 0; i < query.length; i += 2) target.appendQueryParameter(query[i], query[i + 1]);

        HttpURLConnection connection = (HttpURLConnection)new URL(target.build().toString()).openConnection();
        int status = 0;
        try {
            // Redirects are not followed, so a 3xx status falls outside 200–299 and ends in a
            // Failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends Content-Length up front instead of buffering or chunking
                // the body.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            JSONObject response;
            // A 4xx or 5xx reply is read from the error stream, which may be null, giving an empty
            // object and the fallback message below.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                response = input == null ? new JSONObject() : new JSONObject(readText(input));
            }
            // Both checks must pass: a 200 whose status is not "success" still throws, using the
            // server's message when one is present.
            if (!success || !"success".equals(response.optString("status"))) {
                throw new Failure(status, response.optString("message", "Máy chủ trả về lỗi (" + status + ")."));
            }
            return response.opt("data");
        } catch (JSONException error) {
            throw new Failure(status, "Phản hồi máy chủ không đúng định dạng ("
                    + status + ").");
        } catch (SocketTimeoutException error) {
            throw new Failure(0, "Máy chủ phản hồi quá lâu.");
        } catch (IOException error) {
            throw new Failure(0, "Không kết nối được máy chủ QRBox.");
        } finally {
            // disconnect runs on every path, including Failures thrown inside the try.
            connection.disconnect();
        }
    }

    private String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    JSONObject object(String endpoint, String token, JSONObject body, String... query) throws Exception {
        Object data = request(endpoint, token, body, query);
        // A missing data member comes back as null from opt and is rejected here as well.
        if (!(data instanceof JSONObject)) throw new Failure(0, "Máy chủ chưa trả về dữ liệu QRBox.");
        return (JSONObject)data;
    }

    JSONArray list(String endpoint, String token, String... query) throws Exception {
        Object data = request(endpoint, token, null, query);
        if (!(data instanceof JSONArray)) throw new Failure(0, "Máy chủ chưa trả về danh sách QRBox.");
        return (JSONArray)data;
    }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
