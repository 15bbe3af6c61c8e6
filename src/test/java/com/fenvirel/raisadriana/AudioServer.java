/*
 * Serves test-made bytes over a local HTTP server on a free port, so download tests need no
 * network.
 */
package com.fenvirel.raisadriana;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves bytes made by a test on 127.0.0.1: audio/mpeg for a known path, text/html for a path
 * ending in .html, 404 for anything else.
 */
class AudioServer implements AutoCloseable {
    /**
     * Keys are request paths without host or query, so serve() and the handler's lookup must use
     * the same path form.
     */
    final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    AudioServer() throws IOException {
        // Port 0 makes the system pick a free port, and url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The type depends only on the path suffix, so an .html path is answered with
                // text/html even though its bytes are test data.
                exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange on both branches, including the 404 that opened no
            // body stream.
            exchange.close();
        });
        server.start();
    }

    /**
     * Serves the bytes at path and returns its URL.
     */
    String serve(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
