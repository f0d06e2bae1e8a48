package com.netease.gslb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' own GSLB server on 127.0.0.1. It answers a pullUrl on host 127.0.0.1 with two CDN
 * urls on 127.0.0.2 (priority 1) and 127.0.0.3 (priority 5), with 500 when the path holds
 * "/fail/", and with a body that is not JSON when it holds "/bad/".
 */
final class LocalGslbServer {
    static final class Request {
        final JSONObject body;
        final Headers headers;

        Request(JSONObject body, Headers headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalGslbServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String reply = "";
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String pullUrl = body.getString("pullUrl");
                if (pullUrl.contains("/fail/")) {
                    code = 500;
                } else if (pullUrl.contains("/bad/")) {
                    reply = "<html>not json</html>";
                } else {
                    reply = new JSONObject().put("pullUrls", new JSONArray()
                            .put(entry(pullUrl.replace("127.0.0.1", "127.0.0.2"), "low", 1))
                            .put(entry(pullUrl.replace("127.0.0.1", "127.0.0.3"), "high", 5))).toString();
                }
                requests.add(new Request(body, exchange.getRequestHeaders()));
            } catch (Exception e) {
                code = 400;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static JSONObject entry(String url, String cdnType, int priority) throws Exception {
        return new JSONObject().put("url", url).put("cdnType", cdnType).put("priority", priority);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/getpullurl";
    }

    int count(String pullUrl) {
        return (int) requests.stream().filter(r -> pullUrl.equals(r.body.optString("pullUrl"))).count();
    }

    Request last(String pullUrl) {
        Request found = null;
        for (Request r : requests) {
            if (pullUrl.equals(r.body.optString("pullUrl"))) {
                found = r;
            }
        }
        return found;
    }

    void stop() {
        server.stop(0);
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
