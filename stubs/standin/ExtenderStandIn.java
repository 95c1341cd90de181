package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the WiFiMax extender, a device that can't be had here: a small HTTP server on
 * loopback that serves its setup page, /main.html, and the logo that the page shows. The JVM's
 * proxy setting points the extender's host name at it, so the app's URL stays as it is and is
 * never looked up.
 */
public class ExtenderStandIn {

    private static final String SETUP_PAGE = "<html><head><title>WiFiMax</title></head><body>"
            + "<img src=\"logo.svg\"><h1>WiFiMax setup</h1><form method=\"post\">Network name <input name=\"ssid\">"
            + "<input type=\"submit\" value=\"Save\"></form></body></html>";

    private static final String LOGO = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\">"
            + "<rect width=\"8\" height=\"8\" fill=\"#1565C0\"/></svg>";

    private final HttpServer server;
    private final Map<String, String> files = new ConcurrentHashMap<>(Map.of("/main.html", SETUP_PAGE, "/logo.svg", LOGO));

    /** Switches the extender on. */
    public ExtenderStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String file = files.get(exchange.getRequestURI().getPath());
            boolean found = file != null;
            byte[] body = (found ? file : "Not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** One of its files goes missing: it answers 404 for that path from now on. */
    public void lose(String path) {
        files.remove(path);
    }

    /** Switches the extender off: its page can't be reached any more. */
    public void stop() {
        server.stop(0);
    }
}
