/*
 * Serves local files over HTTP on the loopback address, so tests can fetch feeds and tracks
 * without a network. The server runs until stop is called, and start must come before url or
 * getPort.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app talks to (a stream's status page, a video channel's
 * feed, downloadable tracks). It serves the files under a folder on the loopback address, with a
 * content type taken from the file's ending, and 404 for anything else. Query strings are
 * ignored, so one feed file answers for any channel id.
 *
 * Start it by hand: java stubs/java/stubs/StubServer.java [port] [folder] (defaults 8089, stubs/data).
 */
public final class StubServer {
    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving root on 127.0.0.1 at port (0 picks a free one). */
    public static StubServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new StubServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server's address for a path, e.g. url("/youtube/feed.xml"). */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".xml")) return "application/atom+xml";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".jpg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File root = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer server = start(port, root);
        System.out.println("Serving " + root + " at " + server.url("/"));
    }
}
