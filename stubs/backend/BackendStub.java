/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * records each call to /api/... (path, params of the query and of a form or JSON body, cookie),
 * answers JSON made from what it received, sets a cookie on a call that sent none, serves a small
 * PNG under /images/ and answers 404 to any other path. start() points the SDK at it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendStub {

    public static final String URL_PROPERTY = "ralterel.backend.url";
    public static BackendStub instance;

    public final HttpServer server;
    public final String url;
    public final List<Call> calls = new CopyOnWriteArrayList<>();

    /** One call the backend received. */
    public static class Call {
        public final String path;
        public final String method;
        public final Map<String, String> params;
        public final String cookie;

        Call(String path, String method, Map<String, String> params, String cookie) {
            this.path = path;
            this.method = method;
            this.params = params;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (cookie == null ? "" : " cookie " + cookie);
        }
    }

    /** Starts the one stub of this class loader, once, and points the SDK's backend setting at it. */
    public static synchronized BackendStub start() throws IOException {
        if (instance == null) {
            instance = new BackendStub();
        }
        System.setProperty(URL_PROPERTY, instance.url);
        return instance;
    }

    BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The calls received on a path, in order. */
    public List<Call> received(String path) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.equals(path)) result.add(call);
        }
        return result;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", png());
            } else if (path.startsWith("/api/")) {
                Map<String, String> params = new TreeMap<>();
                putForm(params, exchange.getRequestURI().getRawQuery());
                String body = new String(readAll(exchange), StandardCharsets.UTF_8);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/json")) {
                    JSONObject json = new JSONObject(body);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, json.getString(key));
                    }
                } else {
                    putForm(params, body);
                }
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                calls.add(new Call(path, exchange.getRequestMethod(), params, cookie));
                if (cookie == null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=s" + calls.size() + "; Path=/");
                }
                JSONObject answer = new JSONObject().put("path", path).put("received", new JSONObject(params)).put("cookie", cookie);
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void putForm(Map<String, String> params, String form) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, Color.ORANGE.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
