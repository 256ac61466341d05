// Replacement for the IPInfo lookup service: answers GET /IP?token=TOKEN with the JSON the plugin reads,
// from the first range of ipinfo.tsv that holds IP. Start: java -cp bukkit-stub-1.0.jar stub.IpInfoServer PORT [TOKEN]
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

public final class IpInfoServer {
    private IpInfoServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("IPInfo replacement at http://localhost:" + server.getAddress().getPort() + "/");
    }

    // A null token takes any non-empty one
    public static HttpServer start(int port, String token) throws IOException {
        List<String[]> rows;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                IpInfoServer.class.getResourceAsStream("/ipinfo.tsv"), StandardCharsets.UTF_8))) {
            rows = in.lines().filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.split("\t")).toList();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The whole path after the slash is taken as the address, so a form such as /IP/json,
            // which IPInfo accepts, matches no row here.
            String ip = exchange.getRequestURI().getPath().substring(1);
            String given = "";
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("token=")) {
                    given = parameter.substring(6);
                }
            }
            // A missing token gives 403 here, whereas IPInfo also answers requests without a
            // token, at a lower rate limit.
            if (given.isEmpty() || (token != null && !token.equals(given))) {
                send(exchange, 403, new JSONObject().put("error", "Unknown token").toString());
                return;
            }
            JSONObject answer = new JSONObject().put("ip", ip);
            // Only IPv4 ranges can match, so an IPv6 address or one outside every row gets just
            // its ip field, whereas IPInfo also looks up IPv6 addresses.
            for (String[] row : rows) {
                if (inRange(ip, row[0])) {
                    answer.put("city", row[1]).put("region", row[2]).put("country", row[3]).put("org", row[4]);
                    if (!row[5].equals("-")) {
                        answer.put("hostname", row[5]);
                    }
                    // privacy: the flags listed in the last column are true, "none" leaves all false
                    if (!row[6].equals("-")) {
                        JSONObject privacy = new JSONObject();
                        for (String flag : new String[]{"vpn", "proxy", "tor", "hosting"}) {
                            privacy.put(flag, row[6].contains(flag));
                        }
                        answer.put("privacy", privacy);
                    }
                    break;
                }
            }
            send(exchange, 200, answer.toString());
        });
        server.start();
        return server;
    }

    private static boolean inRange(String ip, String cidr) {
        try {
            String[] parts = cidr.split("/");
            long mask = -1L << (32 - Integer.parseInt(parts[1]));
            return (toLong(ip) & mask) == (toLong(parts[0]) & mask);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
