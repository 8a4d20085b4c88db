// Stand-in for the game's score server (games.studio.example:8080/gamma/req), which cannot be had:
// a small HTTP server on 127.0.0.1 that keeps the records sent to it in memory, per mode.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    /** Records per mode name (e.g. Pasjansstandard), best first; each is {name, score}. */
    private final Map<String, List<String[]>> records = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamma/req", scores::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8080);
        System.out.println("score server on 127.0.0.1:8080/gamma/req");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        System.out.println("score server: " + query);
        byte[] body = answer(query == null ? new String[0] : query.split("/")).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** GMRR/R/0/mode/count/0/R lists the best records; MAXX/R/name/mode/score keeps one. */
    private synchronized String answer(String[] request) {
        if (request.length == 7 && request[0].equals("GMRR")) {
            List<String[]> list = records.getOrDefault(request[3], new ArrayList<>());
            int count = Math.min(list.size(), Integer.parseInt(request[4]));
            StringBuilder answer = new StringBuilder("GMRR-OK=" + count + "=");
            for (String[] record : list.subList(0, count)) {
                answer.append(record[0]).append('=').append(record[1]).append('=');
            }
            return answer.toString();
        }
        if (request.length == 5 && request[0].equals("MAXX")) {
            List<String[]> list = records.computeIfAbsent(request[3], mode -> new ArrayList<>());
            int score = Integer.parseInt(request[4]);
            int place = 0;
            while (place < list.size() && Integer.parseInt(list.get(place)[1]) >= score) {
                place++;
            }
            list.add(place, new String[] {request[2], request[4]});
            return "INF-OK";
        }
        return "ERR";
    }
}
