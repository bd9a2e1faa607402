package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the XContest and XCglobe upload servers, which can't be reached here. It takes
 * the app's form post on /upload, checks the account it was started with and that the file is
 * an IGC with B records, keeps each flight (its glider and IGC, served back on /flight/<id>)
 * under a new id and
 * answers with that flight's URL: JSON for xcontest, a "URL:" line for xcglobe.
 * Start: java -cp stubs/servers/target/classes stubs.UploadServer xcontest|xcglobe PORT USER PASSWORD
 */
public class UploadServer {
    private static final Pattern B_RECORD = Pattern.compile("(?m)^B\\d{13}[NS]\\d{8}[EW][AV]\\d{10}");

    private final String kind;
    private final String user;
    private final String password;
    /**
     * Flights are kept only in memory and are lost when this server stops, unlike the real upload
     * services, which store them.
     */
    private final List<String> flights = new ArrayList<>();
    private final HttpServer server;

    public UploadServer(String kind, int port, String user, String password) throws IOException {
        this.kind = kind;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/flight/", this::flight);
        server.start();
    }

    /** The address the app's upload setting takes. */
    public String uploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String igc = form.getOrDefault("igc", "");
        if (!user.equals(form.get("user")) || !password.equals(form.get("pass"))) {
            answer(exchange, 403, refusal("wrong user or password"));
        } else if (!igc.startsWith("A") || !B_RECORD.matcher(igc).find()) {
            answer(exchange, 400, refusal("not an IGC file with B records"));
        } else {
            int id;
            synchronized (flights) {
                flights.add("Glider: " + form.get("glider") + "\n" + igc);
                id = flights.size();
            }
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/flight/" + id;
            answer(exchange, 200, kind.equals("xcglobe") ? "URL:" + url
                    : "{\"success\":true,\"form\":{\"phase\":1,\"extinfo\":{\"flightUrl\":\"" + url + "\"}}}");
        }
    }

    private String refusal(String reason) {
        return kind.equals("xcglobe") ? "ERR:" + reason
                : "{\"success\":false,\"form\":{\"phase\":0,\"error\":\"" + reason + "\"}}";
    }

    private void flight(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/flight/".length());
        synchronized (flights) {
            int n = id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
            if (n >= 1 && n <= flights.size())
                answer(exchange, 200, flights.get(n - 1));
            else
                answer(exchange, 404, "no such flight");
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        UploadServer s = new UploadServer(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println(args[0] + " stand-in: " + s.uploadUrl());
    }
}
