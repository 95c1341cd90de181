package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the WiFiMax extender, a device that can't be had here: a small HTTP server on
 * loopback that serves its setup page, /main.html. The JVM's proxy setting points the extender's
 * host name at it, so the app's URL stays as it is and is never looked up.
 */
public class ExtenderStandIn {

    private static final String SETUP_PAGE = "<html><head><title>WiFiMax</title></head><body>"
            + "<h1>WiFiMax setup</h1><form method=\"post\">Network name <input name=\"ssid\">"
            + "<input type=\"submit\" value=\"Save\"></form></body></html>";

    private final HttpServer server;

    /** Switches the extender on. */
    public ExtenderStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/main.html");
            byte[] body = (found ? SETUP_PAGE : "Not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Switches the extender off: its page can't be reached any more. */
    public void stop() {
        server.stop(0);
    }
}
