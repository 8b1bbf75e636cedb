/*
 * Stand-in for the app's backend, which can't be had here: a small replacement server
 * (com.sun.net.httpserver, data in memory, fresh per instance) speaking the protocol that the
 * app's requests and reply parsers use. It answers a POST with the form field "post" (Base64 of a JSON
 * object) on any path, dispatching on "index", and serves the uploaded pictures under
 * /bilder/<id>_c_c.jpg (and /proBilder/<id>_c_c.jpg, which nothing uploads).
 * Start: mvn -q test-compile exec:exec@backend   (port 18080, the app's server_url; arg = port)
 * Tests: BackendServer server = BackendServer.start(18080); ... server.stop();
 */
package de.dormelio.nichtraucher.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static final int PAGE_SIZE = 40;
    static final String[] KONSUM_KEYS = {"stopSmokeData", "preisProSchachtel", "zigarettenProSchachtel",
            "zigarettenProTag", "zeitProZigarette", "plan"};
    static final Pattern PICTURE_PATH = Pattern.compile("^/(bilder|proBilder)/([A-Za-z0-9]+)_c_c\\.jpg$");

    static class Account {
        String id, name, email, passwordHash, language;
        long joined;
        final Map<String, String> konsum = new LinkedHashMap<>();
    }

    static class Post {
        String id, authorId, text, image, language;
        long time;
        final List<Message> messages = new ArrayList<>();
        /** ids of the accounts that like the post */
        final Set<String> likedBy = new HashSet<>();
    }

    static class Message {
        String id, authorId, text, image;
        Object frindsObject;
        long time;
    }

    private final HttpServer http;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private int nextUserId = 1, nextPostId = 1, nextMessageId = 1, nextPictureId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("BackendServer listening on http://127.0.0.1:" + port);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                Matcher m = PICTURE_PATH.matcher(exchange.getRequestURI().getPath());
                byte[] picture;
                synchronized (this) {
                    picture = m.matches() ? pictures.get(m.group(1) + "/" + m.group(2)) : null;
                }
                if (picture == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "image/jpeg", picture);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String post = null;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("post")) {
                    post = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            Object reply;
            if (post == null) {
                reply = List.of(Map.of("status", false));
            } else {
                Object request = Json.parse(new String(decodeBase64(post), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = dispatch(request instanceof Map ? (Map<?, ?>) request : Map.of());
                }
            }
            send(exchange, post == null ? 400 : 200, "application/json; charset=utf-8",
                    reply == null ? new byte[0] : Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json; charset=utf-8",
                    "[{\"status\":false}]".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private Object dispatch(Map<?, ?> req) {
        switch (str(req.get("index"))) {
            case "register": return register(req);
            case "login": return login(req);
            case "syncKonsum": return syncKonsum(req);
            case "getFeed": return getFeed(req);
            case "getSingleFeed": return getSingleFeed(req);
            case "sendImage": return sendImage(req);
            case "sendPost": return sendPost(req);
            case "syncRuckfall": return syncRuckfall(req);
            case "syncLike": return syncLike(req);
            case "getProfile": return getProfile(req);
            default: return List.of(Map.of("status", false));
        }
    }

    // ---- accounts

    private Object register(Map<?, ?> req) {
        String name = str(req.get("accountName")), email = str(req.get("email"));
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(name)) return failure(3);
            if (!email.isEmpty() && a.email.equalsIgnoreCase(email)) return failure(7);
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return failure(9);
        Account a = new Account();
        a.id = "" + nextUserId++;
        a.name = name;
        a.email = email;
        a.passwordHash = str(req.get("passwort"));
        a.language = str(req.get("userLanguage"));
        a.joined = System.currentTimeMillis() / 1000;
        a.konsum.put("stopSmokeData", "" + a.joined);
        a.konsum.put("preisProSchachtel", "600");
        a.konsum.put("zigarettenProSchachtel", "20");
        a.konsum.put("zigarettenProTag", "20");
        a.konsum.put("zeitProZigarette", "7");
        a.konsum.put("plan", "1");
        a.konsum.put("ruckFallZigarette", "0");
        a.konsum.put("currencyString", "EUR");
        accounts.add(a);
        return List.of(accountReply(a, 10));
    }

    private Object login(Map<?, ?> req) {
        String name = str(req.get("accountName")), password = str(req.get("passwort"));
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(name)) {
                if (!a.passwordHash.equals(sha256Hex(password)) && !a.passwordHash.equals(password)) return failure(5);
                return List.of(accountReply(a, 1));
            }
        }
        return failure(4);
    }

    private Map<String, Object> accountReply(Account a, int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", true);
        m.put("code", code);
        m.put("benutzerName", a.name);
        m.put("userId", a.id);
        m.put("userPw", a.passwordHash);
        m.put("bildId", "0");
        m.put("time", formatTime(a.joined));
        m.putAll(a.konsum);
        m.put("premium", 0);
        return m;
    }

    private Object syncKonsum(Map<?, ?> req) {
        Account a = authenticate(req);
        if (a == null) return List.of(Map.of("status", false));
        for (String key : KONSUM_KEYS) {
            if (req.get(key) != null) a.konsum.put(key, str(req.get(key)));
        }
        return List.of(Map.of("status", true));
    }

    private Object syncRuckfall(Map<?, ?> req) {
        Account a = authenticate(req);
        if (a == null) return List.of(Map.of("status", false));
        a.konsum.put("ruckFallZigarette", "" + Integer.parseInt(str(req.get("ruckfallZahl")).trim()));
        return List.of(Map.of("status", true, "ruckFallZigarette", a.konsum.get("ruckFallZigarette")));
    }

    private Object syncLike(Map<?, ?> req) {
        Account a = authenticate(req);
        Post p = post(str(req.get("beitragId")));
        if (a == null || p == null) return List.of(Map.of("status", false));
        if (bool(req.get("liked"))) p.likedBy.add(a.id);
        else p.likedBy.remove(a.id);
        return List.of(Map.of("status", true, "likes", "" + p.likedBy.size()));
    }

    private Object getProfile(Map<?, ?> req) {
        Account a = account(str(req.get("userId")));
        if (a == null) return Map.of("1", false);
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("bildId", "0");
        profile.putAll(authorFields(a));
        return Map.of("1", true, "2", Json.write(profile));
    }

    // ---- feed

    private Object getFeed(Map<?, ?> req) {
        boolean favFeed = bool(req.get("isFavFeed")), ownFeed = bool(req.get("isOwnFeed"));
        boolean reload = !"false".equals(str(req.get("reloade")));
        long feedId = num(req.get("feedId")), firstFeedId = num(req.get("firstFeedId"));
        Object favorites = favFeed && !str(req.get("favorites")).isEmpty() ? Json.parse(str(req.get("favorites"))) : null;
        List<Post> selected = new ArrayList<>();
        for (Post p : posts) {
            if (favFeed ? favorites instanceof Map && ((Map<?, ?>) favorites).containsKey(p.id)
                    : ownFeed ? p.authorId.equals(str(req.get("benutzerId")))
                    : p.language.equals(str(req.get("userLanguage")))) {
                selected.add(p);
            }
        }
        if (selected.isEmpty() && reload && feedId <= 0) {
            return null; // a feed without posts: an empty reply, which the client shows as such
        }
        Map<String, Object> page = new LinkedHashMap<>();
        if (!reload) {
            // the posts newer than the first one the client holds, ascending; the client prepends them
            for (Post p : selected) {
                if (Long.parseLong(p.id) > firstFeedId) page.put("" + page.size(), postJson(p));
            }
            return List.of(page, page.size(), "3");
        }
        // newest first; feedId > 0 asks for the page older than that post; favourites are never paged
        for (int i = selected.size() - 1; i >= 0 && (favFeed || page.size() < PAGE_SIZE); i--) {
            Post p = selected.get(i);
            if (feedId <= 0 || Long.parseLong(p.id) < feedId) page.put("" + page.size(), postJson(p));
        }
        return List.of(page, page.size(), "1");
    }

    private Object getSingleFeed(Map<?, ?> req) {
        Post p = post(str(req.get(req.get("feedId") != null ? "feedId" : "singleId")));
        if (p == null) return List.of(Map.of());
        long subFeedId = num(req.get("subFeedId"));
        List<Object> newer = new ArrayList<>();
        for (Message m : p.messages) {
            if (Long.parseLong(m.id) > subFeedId) newer.add(messageJson(p, m));
        }
        return List.of(Map.of("0", postJson(p), "1", newer));
    }

    private Object sendImage(Map<?, ?> req) {
        if (authenticate(req) == null) return List.of(Map.of("status", false));
        byte[] jpeg;
        try {
            jpeg = decodeBase64(str(req.get("imageData")));
        } catch (IllegalArgumentException e) {
            return List.of(Map.of("status", false));
        }
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return List.of(Map.of("status", false));
        String pictureId = "" + nextPictureId++;
        pictures.put("bilder/" + pictureId, jpeg);
        return List.of(Map.of("status", true, "pictureId", pictureId));
    }

    private Object sendPost(Map<?, ?> req) {
        Account a = authenticate(req);
        if (a == null) return List.of(Map.of("status", false));
        String feedId = str(req.get("feedId"));
        String image = str(req.get("image")).isEmpty() ? "0" : str(req.get("image"));
        long now = System.currentTimeMillis() / 1000;
        if (feedId.equals("0")) {
            Post p = new Post();
            p.id = "" + nextPostId++;
            p.authorId = a.id;
            p.text = str(req.get("text"));
            p.image = image;
            p.language = req.get("userLanguage") != null ? str(req.get("userLanguage")) : a.language;
            p.time = now;
            posts.add(p);
            return List.of(Map.of("status", true, "id", p.id));
        }
        Post p = post(feedId);
        if (p == null) return List.of(Map.of("status", false));
        Message m = new Message();
        m.id = "" + nextMessageId++;
        m.authorId = a.id;
        m.text = str(req.get("text"));
        m.image = image;
        m.frindsObject = req.get("frindsObject") == null ? "" : req.get("frindsObject");
        m.time = now;
        p.messages.add(m);
        return List.of(Map.of("status", true, "id", m.id, "comments", "" + p.messages.size()));
    }

    private Map<String, Object> postJson(Post p) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", p.id);
        json.put("bildIdText", p.image);
        json.put("time", "" + p.time);
        json.put("text", p.text);
        json.put("language", p.language);
        json.putAll(authorFields(account(p.authorId)));
        json.put("likes", "" + p.likedBy.size());
        json.put("comments", "" + p.messages.size());
        json.put("block", "0");
        List<Object> messages = new ArrayList<>();
        for (Message m : p.messages) messages.add(messageJson(p, m));
        json.put("messages", messages);
        return json;
    }

    private Map<String, Object> messageJson(Post p, Message m) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", m.id);
        json.put("feedId", p.id);
        json.put("bildIdText", m.image);
        json.put("time", "" + m.time);
        json.put("text", m.text);
        json.put("language", p.language);
        json.putAll(authorFields(account(m.authorId)));
        json.put("frindsObject", m.frindsObject);
        return json;
    }

    /** The author's current profile, under the keys FeedModel.fillFromJson and ProfilePage read. */
    private Map<String, Object> authorFields(Account a) {
        int postCount = 0, messageCount = 0;
        for (Post p : posts) {
            if (p.authorId.equals(a.id)) postCount++;
            for (Message m : p.messages) if (m.authorId.equals(a.id)) messageCount++;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("anzeigeName", a.name);
        json.put("nutzerId", a.id);
        json.put("bildIdNutzer", "0");
        json.put("premium", 0);
        json.putAll(a.konsum);
        json.put("privatUserName", "0");
        json.put("privatProfil", "0");
        json.put("currentTime", formatTime(a.joined));
        json.put("kommentare", "" + postCount);
        json.put("subKommentare", "" + messageCount);
        json.put("hilfreich", "0");
        return json;
    }

    // ---- helpers

    private Account authenticate(Map<?, ?> req) {
        Account a = account(str(req.get("userId")));
        return a != null && a.passwordHash.equals(str(req.get("userPw"))) ? a : null;
    }

    private Account account(String id) {
        for (Account a : accounts) if (a.id.equals(id)) return a;
        return null;
    }

    private Post post(String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    private static List<Object> failure(int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", false);
        m.put("code", code);
        return List.of(m);
    }

    private static String formatTime(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Standard-alphabet Base64; a space (an unencoded '+') is turned back, missing '=' padding added. */
    private static byte[] decodeBase64(String text) {
        StringBuilder s = new StringBuilder(text.replace(' ', '+').replaceAll("\\s", ""));
        while (s.length() % 4 != 0) s.append('=');
        return Base64.getDecoder().decode(s.toString());
    }

    private static String str(Object value) {
        return value == null ? "" : value instanceof String ? (String) value : Json.write(value);
    }

    private static boolean bool(Object value) {
        return "true".equals(str(value));
    }

    private static long num(Object value) {
        try {
            return (long) Double.parseDouble(str(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Just enough JSON: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.skip();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') return map;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("bad object at " + i);
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return list;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("bad array at " + i);
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (b.charAt(b.length() - 1) != '{') b.append(',');
                    write(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                for (Object o : (List<?>) value) {
                    if (b.charAt(b.length() - 1) != '[') b.append(',');
                    write(b, o);
                }
                b.append(']');
            } else if (value instanceof String) {
                b.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(value); // Boolean, Long, Double, Integer, null
            }
        }
    }
}
