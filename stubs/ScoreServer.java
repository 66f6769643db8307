// Stand-in for the game's online score server, which can't be had here.
// A plain HTTP server on 127.0.0.1 that keeps scores in memory and answers
// GET /integral/ as the game's ScoreClient asks and reads the answer.
// Start: java stubs/ScoreServer.java [port]   (8080 when none is given)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    /** One player's entry of a game: its name and best score. */
    private record Entry(String mobile, String name, int score) {
    }

    /** gameid to mobile to entry. */
    private static final Map<String, Map<String, Entry>> games = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/integral/", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(params(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static synchronized String answer(Map<String, String> p) {
        try {
            if ("upload".equals(p.get("type"))) {
                Map<String, Entry> scores = games.computeIfAbsent(p.get("gameid"), id -> new LinkedHashMap<>());
                int score = Integer.parseInt(p.get("integral"));
                Entry old = scores.get(p.get("mobile"));
                if (old == null || score > old.score()) {
                    scores.put(p.get("mobile"), new Entry(p.get("mobile"), p.get("realname"), score));
                }
                p.put("page", "1");
                return query(p);
            }
            if ("query".equals(p.get("type"))) {
                return query(p);
            }
        } catch (NumberFormatException | NullPointerException e) {
            // a request that lacks a number it needs is answered as any other
        }
        return "<SUCCESS>0</SUCCESS>";
    }

    /** That page's rows, best score first, the number of pages, and the place of mobile. */
    private static String query(Map<String, String> p) {
        List<Entry> ranking = new ArrayList<>(games.getOrDefault(p.get("gameid"), Map.of()).values());
        ranking.sort((a, b) -> b.score() - a.score());
        int size = Integer.parseInt(p.get("pagesize"));
        int page = Integer.parseInt(p.get("page"));
        int pages = Math.max(1, (ranking.size() + size - 1) / size);
        StringBuilder out = new StringBuilder("<SUCCESS>1</SUCCESS><HIGHSCORE>").append(page).append('|').append(pages);
        for (int i = (page - 1) * size; i < Math.min(page * size, ranking.size()); i++) {
            Entry e = ranking.get(i);
            out.append('$').append(i + 1).append('|').append(e.name()).append('|').append(e.score());
        }
        out.append("</HIGHSCORE><YOURPLACE>");
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).mobile().equals(p.get("mobile"))) {
                out.append(i + 1).append('|');
            }
        }
        return out.append("</YOURPLACE>").toString();
    }
}
