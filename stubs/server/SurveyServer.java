// Stand-in for the survey SDK's server, JDK only: `java stubs/server/SurveyServer.java PORT DATA_DIR`.
// GET serves DATA_DIR/<path> or DATA_DIR/<path>.json ({base} in JSON replaced by this server's
// base URL), else 404. POST answers {} and records the method, path and body.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurveyServer {
    /** One recorded POST: "POST path body". */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path data;

    public SurveyServer(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SurveyServer server = new SurveyServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("serving " + server.base());
    }

    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String record = "POST " + path + " " + body;
            posts.add(record);
            System.out.println(record);
            respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = data.resolve(path).normalize();
        if (!Files.isRegularFile(file)) {
            file = data.resolve(path + ".json").normalize();
        }
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (file.toString().endsWith(".json")) {
            String json = Files.readString(file).replace("{base}", base());
            respond(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, file.toString().endsWith(".png") ? "image/png" : "application/octet-stream",
                    Files.readAllBytes(file));
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
