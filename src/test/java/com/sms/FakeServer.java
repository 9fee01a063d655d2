/*
 * Starts an HTTP server on the URL's port, or 80 when the URL gives none, and handles every
 * request under the URL's path. Each request's URI, headers and UTF-8 body go into the requests
 * queue, and the server answers 200 with the current reply text. Tests read that queue and may
 * change reply between calls.
 */
package com.sms;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A fake HTTP server at the port and path of a URL: records each request and answers with reply. */
class FakeServer {

    record Request(URI uri, Headers headers, String body) {}

    final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads it while a test thread sets it.
     */
    volatile String reply;
    final HttpServer server;

    FakeServer(String url, String reply) throws IOException {
        this.reply = reply;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getPort() < 0 ? 80 : uri.getPort()), 0);
        server.createContext(uri.getPath(), ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(ex.getRequestURI(), ex.getRequestHeaders(), body));
            byte[] out = this.reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }
}
