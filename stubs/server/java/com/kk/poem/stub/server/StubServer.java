package com.kk.poem.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers (every *.example host), not the real service: one small HTTP
 * server on 127.0.0.1 that answers the *.do endpoints, the favourites sync protocol and the files
 * the app fetches, from in-memory state seeded by stubs/server/data/seed.json. The app's URL
 * rewriting turns http://host/path?query into http://127.0.0.1:PORT/host/path?query, so the first
 * path segment names the original host. Answers use the envelope {status, message, data}, always
 * with HTTP 200; files come from uploads held in memory, then from stubs/server/data/files/host/path.
 * Run alone with the port as argument; tests call {@link #start(int)} with 0 and {@link #stop()}.
 */
public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");
    private static HttpServer server;

    /** One endpoint: returns the envelope's data, or throws {@link Fail} for an error status. */
    interface Handler {
        Object handle(Req r);
    }

    /** An error answer: the envelope's status and message. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its original host and path, query and form fields, session user and file part. */
    static final class Req {
        String host;
        String path;
        String user;
        final Map<String, String> p = new HashMap<>();
        HttpExchange ex;
        byte[] file;
        String fileType;

        String s(String key) {
            return p.getOrDefault(key, "");
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Who praises: the session user, else the push token the app sends as uuid. */
        String who() {
            return user != null ? user : s("uuid").isEmpty() ? null : "uuid:" + s("uuid");
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final State st;
    private final Path files;

    private StubServer(Path data) throws IOException {
        st = new State(data.resolve("seed.json"));
        files = data.resolve("files");
        new Routes(this, st);
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in: http://127.0.0.1:" + port + " (run the app with -Dpoem.server=that)");
        Thread.currentThread().join();
    }

    /**
     * Starts a fresh server (state from the seed again) on 127.0.0.1; port 0 takes a free one.
     * The data folder is stubs/server/data under the working directory, or -Dpoem.server.data.
     *
     * @return the bound port
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        StubServer stub = new StubServer(Paths.get(System.getProperty("poem.server.data", "stubs/server/data")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Registers one handler under one or more paths; "path@api" answers only on api.* hosts. */
    void on(Handler h, String... paths) {
        for (String path : paths) {
            routes.put(path, h);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            Handler h = routes.get(r.path + "@" + r.host.split("\\.")[0]);
            if (h == null) {
                h = routes.get(r.path);
            }
            if (h == null) {
                sendFile(ex, r.host.isEmpty() ? r.path : r.host + "/" + r.path);
                return;
            }
            JsonObject env = new JsonObject();
            Object data = null;
            try {
                data = h.handle(r);
                env.addProperty("status", 200);
                env.addProperty("message", "成功");
            } catch (Fail f) {
                env.addProperty("status", f.status);
                env.addProperty("message", f.getMessage());
            }
            if (data != null) {
                env.add("data", GSON.toJsonTree(data));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Reads host and path from the rewritten URL, the query, a form or multipart body, and the session cookie. */
    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        String[] parts = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "").split("/", 2);
        boolean hasHost = parts[0].contains(".") && parts.length > 1;
        r.host = hasHost ? parts[0] : "";
        r.path = hasHost ? parts[1] : String.join("/", parts);
        form(r.p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = BOUNDARY.matcher(type);
        if (type.startsWith("multipart/") && b.find()) {
            multipart(r, new String(body, StandardCharsets.ISO_8859_1), "--" + b.group(1));
        } else if (body.length > 0) {
            form(r.p, new String(body, StandardCharsets.UTF_8));
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && (kv[0].equals("UDBSESSIONID") || kv[0].equals("poembbs_session_id"))) {
                r.user = st.sessions.getOrDefault(kv[1], r.user);
            }
        }
        return r;
    }

    private static void form(Map<String, String> p, String query) {
        for (String kv : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] pair = kv.split("=", 2);
            p.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
    }

    /**
     * Multipart body (read as ISO-8859-1, one char a byte): text parts become fields; the part with a
     * file name, or named portrait, img or audio (the uploader's Key-Content-Name), is the file.
     */
    private static void multipart(Req r, String body, String boundary) {
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (head.contains("filename=") || name.group(1).matches("portrait|img|audio")) {
                Matcher type = TYPE.matcher(head);
                r.file = value.getBytes(StandardCharsets.ISO_8859_1);
                r.fileType = type.find() ? type.group(1) : name.group(1);
            } else {
                r.p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private void sendFile(HttpExchange ex, String key) throws IOException {
        byte[] data = st.uploads.get(key);
        Path file = files.resolve(key);
        if (data == null && Files.isRegularFile(file)) {
            data = Files.readAllBytes(file);
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("no file " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        send(ex, 200, switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "mp3" -> "audio/mpeg";
            case "html" -> "text/html; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            default -> "application/octet-stream";
        }, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
