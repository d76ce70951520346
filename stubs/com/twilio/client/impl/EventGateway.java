// Stand-in for the event gateway that MetricsPublisher posts call-quality stats to: a local HTTP
// server on 127.0.0.1 that keeps each posted body with its X-Twilio-Token, and answers 200 when
// that token is non-empty, 401 when it is missing or empty.
package com.twilio.client.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventGateway {

    public static class Post {
        public final String token;
        public final String body;

        Post(String token, String body) {
            this.token = token;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<Post>();
    /** How long each answer is held back, in milliseconds. */
    public volatile long delay;

    public EventGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/ClientQualityStats";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Twilio-Token");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            posts.add(new Post(token, body));
            notifyAll();
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.sendResponseHeaders(token == null || token.isEmpty() ? 401 : 200, -1);
        exchange.close();
    }

    /** Waits until at least count posts have come, or millis have passed; returns those received. */
    public synchronized List<Post> await(int count, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (posts.size() < count && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return new ArrayList<Post>(posts);
    }

    public void stop() {
        server.stop(0);
    }
}
