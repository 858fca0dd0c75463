// A stand-in for the Dokan store's server, which can't be had here: it answers the SDK's two calls for real.
// java stubs/StoreServer.java PORT TOKEN=KEYWORD...   (PORT 0 takes a free port; listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {
    private static final Map<String, String> merchants = new HashMap<>();
    private static final Map<String, Integer> users = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            merchants.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // /api/merchant/<token> or /api/user/<token>/<device>
                String[] parts = exchange.getRequestURI().getPath().split("/");
                String keyword = parts.length > 3 ? merchants.get(parts[3]) : null;
                String body = null;
                if (keyword != null && parts.length == 4 && parts[2].equals("merchant")) {
                    body = "{\"keyword\": " + quote(keyword) + "}";
                } else if (keyword != null && parts.length == 5 && parts[2].equals("user")) {
                    synchronized (users) {
                        if (!users.containsKey(parts[4])) {
                            users.put(parts[4], users.size() + 1);
                        }
                        body = "{\"entity\": {\"userId\": " + users.get(parts[4]) + "}}";
                    }
                }
                byte[] bytes = (body == null ? "{\"error\": \"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        System.out.println("StoreServer listening on port " + server.getAddress().getPort());
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
