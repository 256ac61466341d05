// Replacement for a Discord webhook: prints each posted message's content and embeds and answers 204;
// an empty or unreadable message gets 400. Start: java -cp bukkit-stub-1.0.jar stub.DiscordWebhookServer PORT
package stub;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscordWebhookServer {
    private DiscordWebhookServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out);
        System.out.println("Discord webhook replacement at http://localhost:" + server.getAddress().getPort() + "/webhook");
    }

    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path is answered, not only Discord's webhook path with its id and token.
        server.createContext("/", exchange -> {
            JSONObject message;
            try {
                message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                message = new JSONObject();
            }
            String content = message.optString("content");
            JSONArray embeds = message.optJSONArray("embeds");
            // Any method but POST gets 400 here, whereas Discord answers GET with the webhook's
            // details.
            if (!exchange.getRequestMethod().equals("POST") || (content.isEmpty() && (embeds == null || embeds.isEmpty()))) {
                IpInfoServer.send(exchange, 400, new JSONObject().put("message", "Cannot send an empty message").toString());
                return;
            }
            StringBuilder printed = new StringBuilder(content.isEmpty() ? "" : "content: " + content + "\n");
            for (int i = 0; embeds != null && i < embeds.length(); i++) {
                JSONObject embed = embeds.getJSONObject(i);
                printed.append("embed: ").append(embed.optString("title")).append(" (color ")
                        .append(embed.opt("color")).append(")\n  ").append(embed.optString("description")).append('\n');
                JSONObject footer = embed.optJSONObject("footer");
                if (footer != null) {
                    printed.append("  footer: ").append(footer.optString("text")).append('\n');
                }
                JSONArray fields = embed.optJSONArray("fields");
                for (int j = 0; fields != null && j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    printed.append("  field ").append(field.optString("name")).append(": ")
                            .append(field.optString("value")).append('\n');
                }
            }
            out.print(printed);
            out.flush();
            // 204 comes back even for ?wait=true, where Discord answers 200 with the created
            // message.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
