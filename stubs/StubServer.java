/*
 * Stand-in for the two servers that the game talks to and that can't be had here. It listens on
 * 127.0.0.1 only, on port 8642 (the addresses in BlackJack.jad) or the port given as the first
 * argument. Start it with: java stubs/StubServer.java
 *
 * - Ad server, GET /ads: one batch in the parts format that AdUtils reads: the table of contents,
 *   then a start ad ("st") and an end-of-session ad ("en"), each with 3 uses, expiring in a day.
 *   The ad images are blank placeholders.
 * - High-score server, POST /score with subid, gameID and score: keeps the score in memory for that
 *   game and answers "OK", or "Error." when score is not a number. POST /top with game_id: that
 *   game's best ten as lines, name (the subid) then score, or a one-line message when it has none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {
    record Score(String name, int score) {}

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }

    public static HttpServer start(int port) throws IOException {
        Map<String, List<Score>> scores = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads", exchange -> reply(exchange, "application/x-ad-batch", batch()));
        server.createContext("/score", exchange -> {
            Map<String, String> form = form(exchange);
            String answer = "OK";
            try {
                Score score = new Score(form.get("subid"), Integer.parseInt(form.get("score")));
                synchronized (scores) {
                    scores.computeIfAbsent(form.get("gameID"), game -> new ArrayList<>()).add(score);
                }
            } catch (NumberFormatException e) {
                answer = "Error.";
            }
            reply(exchange, "text/plain", answer.getBytes(StandardCharsets.ISO_8859_1));
        });
        server.createContext("/top", exchange -> {
            String game = form(exchange).get("game_id");
            StringBuilder answer = new StringBuilder();
            synchronized (scores) {
                scores.getOrDefault(game, List.of()).stream()
                        .sorted(Comparator.comparingInt(Score::score).reversed()).limit(10)
                        .forEach(s -> answer.append(s.name()).append('\n').append(s.score()).append('\n'));
            }
            if (answer.length() == 0) {
                answer.append("No scores yet for this game.");
            }
            reply(exchange, "text/plain", answer.toString().getBytes(StandardCharsets.ISO_8859_1));
        });
        server.start();
        return server;
    }

    private static byte[] batch() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, "application/vnd.hovr.menu+options", new byte[0],
                "Interval: 3600", "ConcurrentAds: 1", "MaxReports: 10", "ShowAdsImmediately: true");
        String expiry = "ExpiryDate: " + (System.currentTimeMillis() + 86_400_000L);
        part(out, "image/png", image(), "Count: 3", "TransactionIDs: st-1,st-2,st-3", "GamePlacement: st", expiry);
        part(out, "image/png", image(), "Count: 3", "TransactionIDs: en-1,en-2,en-3", "GamePlacement: en", expiry);
        return out.toByteArray();
    }

    private static void part(ByteArrayOutputStream out, String type, byte[] body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder();
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static byte[] image() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1) : "");
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
