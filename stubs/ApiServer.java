/*
 * Stand-in for the platform's REST API, which can't be had here: the two calls that the app's
 * WebSocket server makes in WEB mode (SocketIdentification, RaWebSocket.sync), on
 * http://localhost:4173/api, where Env's "local" env points.
 * Users come from stubs/users.tsv (or the file given as first argument).
 * Run: java stubs/ApiServer.java [users.tsv]
 *   GET  /api/user      -> {"id":…,"role":{"name":…},"company":{"id":…}}, 401 for a missing or unknown token
 *   POST /api/mdm/sync  -> {} and remembers the headset's serial number; 401 for an unknown token,
 *                          403 when a new serial number would take the company past its headset limit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    record User(int id, String role, int companyId, int headsetLimit) {}

    static final Map<String, User> users = new HashMap<>();
    static final Map<Integer, Set<String>> headsetsByCompany = new HashMap<>();
    static final Pattern SERIAL_NUMBER = Pattern.compile("\"serialNumber\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/users.tsv"))) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 5) continue;
            users.put(f[0], new User(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4173), 0);
        server.createContext("/api/user", exchange -> {
            User user = authenticate(exchange);
            if (user != null) {
                answer(exchange, 200, "{\"id\":" + user.id() + ",\"role\":{\"name\":\"" + user.role()
                        + "\"},\"company\":{\"id\":" + user.companyId() + "}}");
            }
        });
        server.createContext("/api/mdm/sync", exchange -> {
            User user = authenticate(exchange);
            if (user == null) return;
            Matcher serial = SERIAL_NUMBER.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!exchange.getRequestMethod().equals("POST") || !serial.find()) {
                answer(exchange, 400, "{\"message\":\"serialNumber required\"}");
                return;
            }
            synchronized (headsetsByCompany) {
                Set<String> headsets = headsetsByCompany.computeIfAbsent(user.companyId(), k -> new HashSet<>());
                if (!headsets.contains(serial.group(1)) && headsets.size() >= user.headsetLimit()) {
                    answer(exchange, 403, "{\"message\":\"too many headsets\"}");
                    return;
                }
                headsets.add(serial.group(1));
            }
            answer(exchange, 200, "{}");
        });
        server.start();
        System.out.println("API stand-in listening on http://localhost:4173/api with " + users.size() + " users");
    }

    /** The user of the request's bearer token; answers 401 itself when there is none. */
    static User authenticate(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        User user = header != null && header.startsWith("Bearer ") ? users.get(header.substring(7)) : null;
        if (user == null) answer(exchange, 401, "{\"message\":\"Unauthenticated\"}");
        return user;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
