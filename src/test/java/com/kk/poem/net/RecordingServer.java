/*
 * Runs a JDK HttpServer on a free loopback port. Every request is captured into an Exchange and
 * appended to requests. The reply is the next body queued by answer, or {"status":200} when none
 * is queued. Handling happens on the server's own thread while tests read requests from theirs.
 * That is why both collections are concurrent. Call stop after each test to free the port.
 */
package com.kk.poem.net;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the network tests: it records every request and answers each with the
 * next JSON body queued by {@link #answer}.
 */
public class RecordingServer {
    /** One request as the server saw it. */
    public static class Exchange {
        /**
         * Each field holds the raw value from the request. The header fields are null when the
         * header was absent.
         */
        public String method;
        public String path;
        public String query;
        public String cookie;
        public String contentType;
        public byte[] body;
    }

    /**
     * The handler thread appends while the test thread reads, so this is a copy-on-write list.
     */
    public final List<Exchange> requests = new CopyOnWriteArrayList<>();
    /**
     * Bodies are served first in, first out, one per request.
     */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    public RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Exchange seen = new Exchange();
            seen.method = exchange.getRequestMethod();
            // The raw path and query keep any percent-encoding the client sent.
            seen.path = exchange.getRequestURI().getRawPath();
            seen.query = exchange.getRequestURI().getRawQuery();
            seen.cookie = exchange.getRequestHeaders().getFirst("Cookie");
            seen.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The body is read completely before replying, so a multipart upload is captured
            // whole.
            in.transferTo(body);
            seen.body = body.toByteArray();
            // The request is recorded before the reply is sent. So once a client sees its answer,
            // the request is already in the list.
            requests.add(seen);
            String answer = answers.poll();
            // An empty queue makes poll return null, which falls back to a bare success envelope.
            byte[] reply = (answer == null ? "{\"status\":200}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, so Chinese text in
            // answers is sized correctly.
            exchange.sendResponseHeaders(200, reply.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void answer(String json) {
        answers.add(json);
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
