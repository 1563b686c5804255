/*
 * Stand-in of the SDK's server, which this project cannot have (a game's server). It serves, on
 * loopback and a free port, the float-window menu socket (action getFloatingTabInfo) and the
 * exit-push HTTP request; it checks each request's sign with the app key it is started with and
 * its access_token, and answers from the data files in stubs/data. Compiled with the tests; the
 * tests and the README example start it and point ServiceInfo's settings at it.
 */
package com.evdelix.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServerStub {

    private final String appKey;
    private final AtomicInteger socketRequests = new AtomicInteger();
    private WebSocketServer socketServer;
    private HttpServer httpServer;

    public SdkServerStub(String appKey) {
        this.appKey = appKey;
    }

    public void start() throws IOException, InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        socketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                socketRequests.incrementAndGet();
                JsonObject request = JsonParser.parseString(message).getAsJsonObject();
                String action = request.getAsJsonObject("verify").get("action").getAsString();
                conn.send("getFloatingTabInfo".equals(action)
                        ? answer(request, "tabs.json") : reply(3, "unknown action " + action, null));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        socketServer.start();
        if (!started.await(5, TimeUnit.SECONDS)) {
            throw new IOException("socket server did not start");
        }

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/exit_push", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(JsonParser.parseString(body).getAsJsonObject(), "exit_push.json")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        httpServer.start();
    }

    public void stop() throws InterruptedException {
        socketServer.stop();
        httpServer.stop(0);
    }

    public String getSocketUrl() {
        return "ws://127.0.0.1:" + socketServer.getPort();
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    /** How many socket requests have arrived. */
    public int getSocketRequests() {
        return socketRequests.get();
    }

    private String answer(JsonObject request, String dataFile) {
        if (!sign(request).equals(request.get("sign").getAsString())) {
            return reply(1, "sign error", null);
        }
        JsonElement token = request.get("access_token");
        if (token == null || token.getAsString().isEmpty()) {
            return reply(2, "access_token is empty", null);
        }
        try {
            return reply(0, "success", JsonParser.parseString(Files.readString(
                    Paths.get("stubs", "data", dataFile), StandardCharsets.UTF_8)).getAsJsonObject().get("data"));
        } catch (IOException e) {
            return reply(500, e.toString(), null);
        }
    }

    private static String reply(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return reply.toString();
    }

    /** Every parameter but sign and verify, sorted by key, as key=value joined by &, then the app key: MD5 hex. */
    private String sign(JsonObject request) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getKey().equals("verify")) {
                sorted.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append(appKey);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
