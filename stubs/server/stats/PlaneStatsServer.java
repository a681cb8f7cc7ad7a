// Stand-in for the plane stats server, which can't be had here. It answers
// GET /api/analytics/planeCount with {"count": N} on 127.0.0.1 only.
// Run: java stubs/server/stats/PlaneStatsServer.java PORT COUNT
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PlaneStatsServer {

    /**
     * Starts the server on the port (0 picks a free one); getAddress().getPort() tells which.
     */
    public static HttpServer start(int port, final int count) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/analytics/planeCount", exchange -> {
            int status = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
            byte[] body = (status == 200 ? "{\"count\": " + count + "}" : "").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("plane stats on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
