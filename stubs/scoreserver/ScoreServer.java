/*
 * ScoreServer: a stand-in for the game's score server, for local testing only.
 *
 * HttpFetcher asks http://www.onlinegames.example/online/<script>. Run this server and start the
 * game's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the requests then arrive here
 * with the absolute URL on the request line. Direct requests to /online/... work too, because
 * only the end of the path is matched.
 *
 *   java -cp <classes> ScoreServer [port]      (port defaults to 8080; bound to 127.0.0.1 only)
 *
 * GET .../get.php?game_id=GAME_ID&limit=10
 *   200, body NAME@SCORE@NAME@SCORE... for the stored top ten (highest score first), with no
 *   trailing '@' or newline, as GameCanvas.onInput (request type 24) splits it on '@'. With
 *   nothing stored the body is empty, which the game shows as an empty table.
 * GET .../add.php?g=GAME_ID&d=<enc>
 *   d is decoded with GAME_KEY into b=<build name>&d=<enc2>, enc2 with BUILD_KEY into
 *   p=<score>&n=<name>&pn=...&t=... (GameCanvas, httpPhase 23). The name and score are stored,
 *   and the body is the bare rank of the new entry (1 = best), which GameCanvas.onInput
 *   (request type 23) shows after text 106. A request that does not decode, has another build
 *   name, a score below 1 or an empty name stores nothing and answers -1 (text 107).
 * Anything else answers 404.
 *
 * Scores are kept in memory only, so they are gone when the server stops. The three keys below
 * must equal HttpFetcher.Config.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer implements HttpHandler {

    // Same values as HttpFetcher.Config
    static final String BUILD_NAME = "BUILD_NAME";
    static final String BUILD_KEY = "BUILD_KEY";
    static final String GAME_KEY = "GAME_KEY";

    // Symbols of HttpFetcher.encode: the low nibble, then the high nibble, of each character
    private static final String LOW = "12aCfE4LmNo75Aw3";
    private static final String HIGH = "qWFa*_1247iIkDcE";

    private static final int TOP = 10;
    private static final int NAME_LENGTH = 5;

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            Map<String, String> params = parse(query);
            if (path != null && path.endsWith("/get.php")) {
                reply(exchange, 200, topList(params.get("limit")));
            } else if (path != null && path.endsWith("/add.php")) {
                reply(exchange, 200, String.valueOf(add(params.get("d"))));
            } else {
                reply(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String topList(String limitText) {
        int limit = TOP;
        try {
            limit = Math.min(TOP, Integer.parseInt(limitText));
        } catch (NumberFormatException e) {
            // no or bad limit: ten
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < names.size() && i < limit; i++) {
            if (i > 0) {
                body.append('@');
            }
            body.append(names.get(i)).append('@').append(scores.get(i));
        }
        return body.toString();
    }

    /** Stores the submission and returns its rank from 1, or -1 when it is rejected. */
    private synchronized int add(String d) {
        if (d == null) {
            return -1;
        }
        String payload = decode(d, GAME_KEY);
        Map<String, String> outer = parse(payload);
        String link = decode(outer.get("d"), BUILD_KEY);
        System.out.println("  payload: " + payload);
        System.out.println("  link:    " + link);
        if (!BUILD_NAME.equals(outer.get("b")) || link == null) {
            return -1;
        }
        Map<String, String> fields = parse(link);
        int score;
        try {
            score = Integer.parseInt(fields.get("p"));
        } catch (NumberFormatException e) {
            return -1;
        }
        String name = cleanName(fields.get("n"));
        if (score < 1 || name.length() == 0) {
            return -1;
        }
        // After the entries with a higher or equal score
        int rank = 0;
        while (rank < scores.size() && scores.get(rank).intValue() >= score) {
            rank++;
        }
        names.add(rank, name);
        scores.add(rank, Integer.valueOf(score));
        System.out.println("  stored " + name + " " + score + " at rank " + (rank + 1));
        return rank + 1;
    }

    /** Upper case, only A-Z and 0-9 (the game font has no '@', space or backslash), at most 5. */
    private static String cleanName(String name) {
        StringBuilder clean = new StringBuilder();
        if (name != null) {
            String upper = name.toUpperCase();
            for (int i = 0; i < upper.length() && clean.length() < NAME_LENGTH; i++) {
                char c = upper.charAt(i);
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    clean.append(c);
                }
            }
        }
        return clean.toString();
    }

    /**
     * The inverse of HttpFetcher.encode: the i-th pair of symbols gives the byte m, and the
     * character is m XOR the same key character encode picked. Returns null for text that
     * encode cannot have produced.
     */
    static String decode(String text, String key) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < text.length() / 2; i++) {
            int low = LOW.indexOf(text.charAt(2 * i));
            int high = HIGH.indexOf(text.charAt(2 * i + 1));
            if (low < 0 || high < 0) {
                return null;
            }
            int keyIndex = i % key.length();
            char mixChar = key.charAt((keyIndex + i + key.charAt(keyIndex)) % key.length());
            decoded.append((char) ((mixChar ^ (high << 4 | low)) & 0xff));
        }
        return decoded.toString();
    }

    /** Splits a=1&b=2 into a map; no percent decoding, as the game sends none. */
    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                } else if (pair.length() > 0) {
                    map.put(pair, "");
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("US-ASCII");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
        // -1 means no body; 0 would mean chunked
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        System.out.println("  -> " + status + " \"" + body + "\"");
    }
}
