/*
 * Stand-in for the public image host, which these machines can't reach: a small HTTP server on
 * 127.0.0.1, on a free port, that serves the files of one folder by their path (GET sends the
 * file, HEAD answers the status alone, a missing file is 404). It puts its port in the system
 * property imagehost.port, where imagehost.https.Handler reads it.
 */
package imagehost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ImageHost {

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean send = file.isFile() && !"HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, send ? file.length() : -1);
            if (send) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("imagehost.port", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
