/*
 * Stand-in for the QRBox business server and for the VietQR image host img.vietqr.io, which can't
 * be had on this machine. It serves both over HTTPS on 127.0.0.1:443, picking the site by the Host
 * header; stubs/hosts points both names at this machine. The account and its stations come from a
 * JSON data file that is read again on every request, so editing a connector's status there plays
 * the device's part. Sign-in tokens live in memory only.
 *
 * Usage: StandIn <data.json> <keystore.p12> <keystore password>
 */
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {
    private static final String API = "/api/business/";
    /** The image path that package_qr.php hands out: /image/<bank>-<account>-<template>.png. */
    private static final Pattern IMAGE = Pattern.compile("/image/([^-/]+)-([^-/]+)-([^-/]+)\\.png");
    private final Path data;
    /** Token to the phone of the account it was given to; logout removes it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandIn(Path data) { this.data = data; }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(args[1]))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new StandIn(Path.of(args[0]))::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Whoever started the stand-in waits for this line before sending requests.
        System.out.println("ready");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = exchange.getRequestURI().getPath();
            if (host.equals("img.vietqr.io")) image(exchange, path);
            else if (path.startsWith(API)) api(exchange, path.substring(API.length()));
            else notFound(exchange);
        } catch (Exception error) {
            error.printStackTrace();
            send(exchange, 500, "application/json", new byte[0]);
        }
    }

    private void api(HttpExchange exchange, String endpoint) throws Exception {
        JSONObject store = new JSONObject(Files.readString(data));
        JSONObject account = store.getJSONObject("account");
        boolean post = exchange.getRequestMethod().equals("POST");
        if (endpoint.equals("login.php") && post) {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!account.getString("phone").equals(body.optString("phone"))
                    || !account.getString("password").equals(body.optString("password"))) {
                // 403, not 401: the JDK's HttpURLConnection, which the kiosk uses under Robolectric,
                // drops the body of a 401 to a fixed-length POST, and with it this message.
                send(exchange, 403, "application/json", envelope("error", "message", "Sai số điện thoại hoặc mật khẩu."));
                return;
            }
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            sessions.put(token, account.getString("phone"));
            success(exchange, new JSONObject().put("token", token)
                    .put("investor", new JSONObject().put("name", account.getString("investor"))));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (endpoint.equals("logout.php") && post) {
            sessions.remove(token);
            success(exchange, null);
        } else if (!endpoint.equals("stations.php") && !endpoint.equals("package_qr.php")) {
            notFound(exchange);
        } else if (!account.getString("phone").equals(sessions.get(token))) {
            // An unknown or logged-out token gets the bare status, with no body.
            send(exchange, 401, "application/json", new byte[0]);
        } else if (endpoint.equals("stations.php")) {
            success(exchange, store.getJSONArray("stations"));
        } else {
            packageQr(exchange, store, account, query(exchange));
        }
    }

    /**
     * Builds the VietQR image address for one package of an available port of this account, on the
     * packages_version that the kiosk was shown.
     */
    private void packageQr(HttpExchange exchange, JSONObject store, JSONObject account,
                           Map<String, String> query) throws Exception {
        JSONArray stations = store.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            if (!station.optString("id").equals(query.get("device_mac"))) continue;
            JSONArray connectors = station.getJSONArray("connectors");
            for (int j = 0; j < connectors.length(); j++) {
                JSONObject connector = connectors.getJSONObject(j);
                if (!String.valueOf(connector.optInt("connector_id")).equals(query.get("port_id"))) continue;
                if (!connector.optString("packages_version").equals(query.get("version"))) {
                    refuse(exchange, "Bảng giá đã thay đổi. Vui lòng chọn lại gói.");
                } else if (!"online".equalsIgnoreCase(station.optString("status"))
                        || !"available".equalsIgnoreCase(connector.optString("status"))) {
                    refuse(exchange, "Cổng đang bận, chưa nhận thanh toán.");
                } else {
                    JSONArray packages = connector.getJSONArray("pricing_packages");
                    int index = parse(query.get("index"));
                    JSONObject option = index >= 0 ? packages.optJSONObject(index) : null;
                    if (option == null || option.optLong("price") <= 0) {
                        refuse(exchange, "Gói cước không tồn tại.");
                        return;
                    }
                    String note = "QRBOX " + station.getString("id") + " " + query.get("port_id") + " "
                            + Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
                    success(exchange, new JSONObject().put("image_url", "https://img.vietqr.io/image/"
                            + account.getString("bank") + "-" + account.getString("account_number")
                            + "-compact.png?amount=" + option.getLong("price")
                            + "&addInfo=" + URLEncoder.encode(note, StandardCharsets.UTF_8)));
                }
                return;
            }
        }
        refuse(exchange, "Không tìm thấy cổng.");
    }

    /** A PNG QR code holding the transfer that the image address describes. */
    private void image(HttpExchange exchange, String path) throws Exception {
        Matcher match = IMAGE.matcher(path);
        Map<String, String> query = query(exchange);
        if (!match.matches() || parse(query.get("amount")) <= 0) {
            notFound(exchange);
            return;
        }
        String transfer = "bank=" + match.group(1) + "\naccount=" + match.group(2)
                + "\namount=" + query.get("amount") + "\nnote=" + query.getOrDefault("addInfo", "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(transfer, BarcodeFormat.QR_CODE, 360, 360), "PNG", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A whole number from a query value, or -1 when it is missing or not a number. */
    private static int parse(String value) {
        try { return Integer.parseInt(value); } catch (NumberFormatException error) { return -1; }
    }

    private static byte[] envelope(String status, String key, Object value) throws Exception {
        return new JSONObject().put("status", status).putOpt(key, value).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void success(HttpExchange exchange, Object value) throws Exception {
        send(exchange, 200, "application/json", envelope("success", "data", value));
    }

    /** A refusal that the business server gives with HTTP 200 and an error envelope. */
    private static void refuse(HttpExchange exchange, String message) throws Exception {
        send(exchange, 200, "application/json", envelope("error", "message", message));
    }

    /** Unknown addresses get the web server's plain page, not JSON. */
    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
