package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the LiveTrack24 API v2, which can't be reached here. Calls are
 * <base><cmd>/ak/<key>/vc/<otp>[/di/<device>/ut/<token>]; vc must be the HMAC-SHA256 answer, with
 * the secret it was started with, to the client's first question or to one this server gave in
 * "qwe". Commands: login/username/<u>/pass/<p> (answers a new "ut" and "qwe") and
 * liveList/friends/1 (the user's friends' live positions as "userlist", or reLogin 1 without a
 * valid token); a segment is percent-encoded. The data file has one entry a line:
 *   user NAME PASSWORD USERID
 *   friend NAME FRIENDNAME
 *   live NAME TRACKID LAT LON ALT SOG AGL CATEGORY ISFLIGHT SECONDS_AGO
 * where a live position's lastTM is the time the file was read less SECONDS_AGO.
 * Start: java -cp stubs/servers/target/classes stubs.LiveTrack24Server PORT SECRET DATAFILE
 */
public class LiveTrack24Server {
    public static final String BASE_PATH = "/api/v2/op/";
    private static final String FIRST_QUESTION = "98d89cafa872ccdc";

    private final String secret;
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, List<String>> friends = new HashMap<>();
    private final Map<String, String[]> live = new HashMap<>();
    private final Map<String, Long> lastTM = new HashMap<>();
    private final Set<String> questions = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public LiveTrack24Server(int port, String secret, String dataFile) throws IOException {
        this.secret = secret;
        questions.add(FIRST_QUESTION);
        long now = System.currentTimeMillis() / 1000L;
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user") && f.length == 4) {
                users.put(f[1], f);
            } else if (f[0].equals("friend") && f.length == 3) {
                friends.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
            } else if (f[0].equals("live") && f.length == 11) {
                live.put(f[1], f);
                // The positions and their lastTM are fixed when the file is read and never
                // advance, unlike the live service, where they change as pilots send new fixes.
                lastTM.put(f[1], now - Long.parseLong(f[10]));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    /** The address the app's API setting takes. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    private String otpReply(String question) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(question.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xFF));
        return hex.substring(0, 16);
    }

    private String newHex() {
        return String.format("%016x", random.nextLong());
    }

    private synchronized String reply(String path) throws GeneralSecurityException {
        int ak = path.lastIndexOf("/ak/");
        if (ak < 0)
            return "{\"error\":\"no ak\"}";
        String cmd = path.substring(0, ak);
        String[] p = path.substring(ak + 1).split("/");
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < p.length; i += 2)
            params.put(p[i], p[i + 1]);
        boolean answered = false;
        for (String q : questions)
            answered |= otpReply(q).equals(params.get("vc"));
        if (!answered)
            return "{\"error\":\"wrong vc\"}";

        String[] c = cmd.split("/");
        for (int i = 0; i < c.length; i++)
            c[i] = URLDecoder.decode(c[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        if (c.length == 5 && c[0].equals("login") && c[1].equals("username") && c[3].equals("pass")) {
            String[] user = users.get(c[2]);
            if (user == null || !user[2].equals(c[4]))
                return "{\"error\":\"wrong username or password\"}";
            String token = newHex();
            String question = newHex();
            tokens.put(token, c[2]);
            questions.add(question);
            return "{\"ut\":\"" + token + "\",\"qwe\":\"" + question + "\"}";
        }
        if (cmd.equals("liveList/friends/1")) {
            String user = tokens.get(params.get("ut"));
            if (user == null)
                return "{\"reLogin\":1}";
            StringBuilder list = new StringBuilder();
            for (String friend : friends.getOrDefault(user, new ArrayList<>())) {
                String[] f = live.get(friend);
                if (f == null || !users.containsKey(friend))
                    continue;
                list.append(list.length() == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"trackID\":\"%s\",\"lat\":%s,\"lon\":%s,\"alt\":%s,\"sog\":%s,\"agl\":%s,\"lastTM\":%d,"
                                + "\"userID\":\"%s\",\"username\":\"%s\",\"category\":%s,\"isFlight\":%s,\"isLiveDB\":1}",
                        f[2], f[3], f[4], f[5], f[6], f[7], lastTM.get(friend), users.get(friend)[3], friend, f[8], f[9]));
            }
            return "{\"userlist\":[" + list + "]}";
        }
        return "{\"error\":\"unknown command\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text;
        try {
            text = reply(exchange.getRequestURI().getRawPath().substring(BASE_PATH.length()));
        } catch (GeneralSecurityException e) {
            text = "{\"error\":\"" + e + "\"}";
        }
        UploadServer.answer(exchange, 200, text);
    }

    public static void main(String[] args) throws IOException {
        LiveTrack24Server s = new LiveTrack24Server(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("LiveTrack24 API stand-in: " + s.apiUrl());
    }
}
