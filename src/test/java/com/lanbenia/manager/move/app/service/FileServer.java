package com.lanbenia.manager.move.app.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves one file at /file on 127.0.0.1 for the download tests, honouring HEAD and Range.
 */
class FileServer {

    final HttpServer server;

    volatile byte[] data;

    /** The Range header of the last GET, null when it had none. */
    volatile String lastRange;

    /** When set, a Range header is ignored and the whole body is sent with 200. */
    volatile boolean ignoreRange;

    /** When set, a full body stalls after its first 8 KiB until the latch is counted down. */
    volatile CountDownLatch gate;

    FileServer(byte[] data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/file", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    String url() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/file";
    }

    void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes = this.data;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        this.lastRange = range;
        if (this.ignoreRange) {
            range = null;
        }
        int from = null != range ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        exchange.sendResponseHeaders(null != range ? 206 : 200, bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch gate = this.gate;
            if (null != gate && 0 == from) {
                out.write(bytes, 0, 8192);
                out.flush();
                gate.await();
                from = 8192;
            }
            out.write(bytes, from, bytes.length - from);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }
}
