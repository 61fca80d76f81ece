/*
 * Wraps the JDK HttpServer, bound to loopback. The constructor starts it with a handler that
 * answers every request with the same body and type. url builds addresses on its port, and close
 * stops it, which suits try-with-resources.
 */
package com.garlenix.abdurrahmanalussi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Serves one body with one content type for every path, on 127.0.0.1 and a free port.
 */
final class LocalAudioServer implements AutoCloseable
{
    private final HttpServer server;

    LocalAudioServer(final byte[] body, final String contentType) throws IOException
    {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is sent up front; a zero-length body would make HttpServer switch to
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    String url(final String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
