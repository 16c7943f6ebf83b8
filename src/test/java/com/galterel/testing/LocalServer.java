/*
 * An in-memory HTTP server on the loopback address that tests fill with bytes per path and, for
 * some paths, a latch that holds requests back. Both maps are concurrent because tests write them
 * while handler threads read them. Each request waits on its path's gate if there is one, then
 * gets 200 with the stored bytes or 404 with no body. close opens every gate before stopping, so
 * handlers blocked on a gate can finish.
 */
package com.galterel.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine that serves the bytes put under each path (others are 404); a
 * request for a path with a gate waits until the gate opens.
 */
public class LocalServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keys are matched against the decoded path only, so any query string is ignored.
            CountDownLatch gate = gates.get(exchange.getRequestURI().getPath());
            if (gate != null) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through, so the request is still
                    // answered.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a request held at a gate does not
        // block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** A small PNG image to serve. */
    public static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Gates are released before stopping, since a handler still awaiting one would never
        // return.
        for (CountDownLatch gate : gates.values()) {
            gate.countDown();
        }
        server.stop(0);
    }
}
