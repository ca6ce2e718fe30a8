/*
 * STAND-IN for the ranking server that sword.ScoreUploader calls; the real service cannot be
 * reached here. It answers GET /ota/UpdateScore?serviceId=..&score=..&mac=.. with a body that
 * DataInputStream.readUTF reads: an XML answer, <result>success</result><rank>N</rank>, or
 * <result>fail</result><message>..</message> when the mac or the score is wrong. Each score is
 * ranked against the scores received for its service; one that falls outside the board gets a
 * negative rank.
 *
 * Start: java stubs/RankServer.java [port, 8080] [board places, 10]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RankServer {
    final int board;
    final Map<String, List<Integer>> scores = new HashMap<>();

    RankServer(int board) {
        this.board = board;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int board = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        start(port, board);
        System.out.println("ranking stand-in on http://localhost:" + port + "/ota/UpdateScore, " + board + " places");
    }

    public static HttpServer start(int port, int board) throws IOException {
        RankServer ranks = new RankServer(board);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ota/UpdateScore", ranks::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeUTF("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer(query));
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    synchronized String answer(Map<String, String> query) {
        String id = query.get("serviceId");
        String score = query.get("score");
        if (id == null || score == null || !mac(id, score).equals(query.get("mac")))
            return "<result>fail</result><message>bad mac</message>";
        int value;
        try {
            value = Integer.parseInt(score);
        } catch (NumberFormatException e) {
            return "<result>fail</result><message>bad score</message>";
        }
        List<Integer> received = scores.computeIfAbsent(id, k -> new ArrayList<>());
        int rank = 1;
        for (int other : received) {
            if (other > value)
                rank++;
        }
        received.add(value);
        return "<result>success</result><rank>" + (rank <= board ? rank : -rank) + "</rank>";
    }

    /** the last three digits of the two strings' hash codes added, as the client makes them */
    static String mac(String id, String score) {
        String sum = Integer.toString(id.hashCode() + score.hashCode());
        return sum.substring(Math.max(0, sum.length() - 3));
    }
}
