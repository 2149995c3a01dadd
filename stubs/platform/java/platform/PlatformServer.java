/*
 * Stand-in for the media platform (not a part of the library): a small HTTP server on 127.0.0.1
 * that answers /{type}/{id}.json with the media info in stubs/platform/data (404 for an unknown id,
 * 403 when the info names an access_token that the request lacks), with "{host}" in it pointing at
 * this server, and serves the media, image and ad files those name. Tests and the example start it
 * in their own JVM.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class PlatformServer {
    private static final Path DATA = Paths.get("stubs/platform/data");
    private static String host;
    /** Every request's path and query, and its Referer header where it has one, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the server once per JVM and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (host == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", PlatformServer::handle);
            server.start();
            host = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return host;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String referer = exchange.getRequestHeaders().getFirst("Referer");
        requests.add(path + (query != null ? "?" + query : "") + (referer != null ? " referer=" + referer : ""));
        Path file = DATA.resolve(path.substring(1)).normalize();
        int status = 200;
        byte[] body = new byte[0];
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            status = 404;
        } else if (path.endsWith(".json")) {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{host}", host);
            try {
                String token = new JSONObject(text).optString("access_token", null);
                if (token != null && !("access_token=" + token).equals(query)) {
                    status = 403;
                } else {
                    body = text.getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 500;
            }
        } else {
            body = Files.readAllBytes(file);
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".aac") ? "audio/aac"
                : name.endsWith(".png") ? "image/png" : "text/xml");
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
