// LobbyServer: a small working replacement for the game's score server (https://score-server.example/lobby)
// and a plain stand-in for Facebook's login/feed/REST endpoints (/login.php, /connect/prompt_feed.php,
// /restserver.php), for running the game here; it is not the real services. Java 17, JDK only.
// Run: java stubs/online/stand/LobbyServer.java 8080   (then -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8080 and the
// trust store it prints, -Djavax.net.ssl.trustStore=PATH -Djavax.net.ssl.trustStorePassword=stand-in; in the same JVM,
// HttpsURLConnection.setDefaultSSLSocketFactory(LobbyServer.tls().getSocketFactory()) does it).
// It is reached as the client's proxy on a ServerSocket: plain HTTP/1.1 requests in absolute form, and for https the
// client's CONNECT, answered with 200 and then served inside TLS with a self-signed certificate for the three host
// names (made once by the JDK's keytool).
package stand;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Runs a proxy server on the loopback address, one request per connection, that answers a game's
 * score-server lobby calls and Facebook-style login, feed-dialog and REST calls itself, from
 * in-memory state. A CONNECT request gets a 200 reply, and the same connection is then served
 * again inside TLS with a keytool-made certificate. Every handler runs under the server's lock
 * through handle(). requests() and posts() return copies of what was served.
 */
public final class LobbyServer {
    static final String FB_SECRET = "YOUR_FACEBOOK_APP_SECRET";

    static final class User { int id; String project, name, model, system, country, language; }
    record Score(User user, int mode, int value, long time) {}
    record Reply(int code, String type, String body, String location) {}
    static final class Bad extends Exception { final int code; Bad(int c, String m) { super(m); code = c; } }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "lobby"); t.setDaemon(true); return t; });
    private final Map<String, User> users = new HashMap<>();          // project + "\n" + udid -> user
    private final Map<String, User> sessions = new HashMap<>();       // token -> user
    private final List<Score> scores = new ArrayList<>();
    private final Set<String> authTokens = new HashSet<>();            // issued by /login.php, not yet used
    private final Map<String, String> fbSessions = new HashMap<>();    // session_key -> session secret
    private final List<String> posts = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();           // scheme://host/path of each request
    private static SSLContext tls;
    private static Path trustStore;                                   // the certificate and key, PKCS12, until exit
    private final Random random = new Random();
    private int nextUser, nextFb, nextToken;

    private LobbyServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        Thread t = new Thread(this::acceptLoop, "lobby-accept");
        t.setDaemon(true);
        t.start();
    }

    public static LobbyServer start(int port) {
        try { return new LobbyServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public int port() { return socket.getLocalPort(); }
    public void stop() { try { socket.close(); } catch (IOException e) { } pool.shutdownNow(); }
    /** The feed attachments received by /connect/prompt_feed.php, in order. */
    public synchronized List<String> posts() { return new ArrayList<>(posts); }
    /** Every request served, as scheme://host/path with no query, in order: https for one that came inside TLS. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** The stand-in's TLS: a self-signed certificate for its host names, made once with the JDK's keytool. Its key
     *  serves the tunnels; the client trusts it, e.g. through HttpsURLConnection.setDefaultSSLSocketFactory. */
    public static synchronized SSLContext tls() {
        if (tls != null) return tls;
        try {
            Path dir = Files.createTempDirectory("lobby"), store = dir.resolve("lobby.p12");
            char[] pass = "stand-in".toCharArray();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(pass), "-alias", "lobby",
                    "-keyalg", "EC", "-validity", "7", "-dname", "CN=LobbyServer stand-in",
                    "-ext", "SAN=dns:score-server.example,dns:www.facebook.com,dns:api.facebook.com").redirectErrorStream(true).start();
            String said = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + said);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { ks.load(in, pass); }
            dir.toFile().deleteOnExit();
            store.toFile().deleteOnExit();
            trustStore = store;
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(ks, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(ks);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return tls = c;
        } catch (IOException | InterruptedException | GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** The server's side of TLS on a connection whose CONNECT was answered. */
    public static Socket tlsServer(Socket c) throws IOException { return tls().getSocketFactory().createSocket(c, null, true); }

    public static void main(String[] a) throws InterruptedException {
        LobbyServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println(s.port());
        tls();
        System.out.println("trust store " + trustStore + " (password stand-in)");
        Thread.currentThread().join();
    }

    // ---- HTTP/1.1, one request per connection ----
    private void acceptLoop() {
        while (!socket.isClosed()) {
            try { Socket c = socket.accept(); pool.execute(() -> serve(c)); } catch (IOException | RejectedExecutionException e) { }
        }
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            if (line[0].equals("CONNECT")) {   // https through the proxy: the tunnel, then the same serving inside TLS
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                serve(tlsServer(c));
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String origin = (c instanceof SSLSocket ? "https://" : "http://") + headers.get("host");
            Reply r = line.length < 2 ? json(400, "{\"error\":\"bad request line\"}") : handle(line[0], line[1], new String(body, StandardCharsets.ISO_8859_1), origin);
            byte[] b = r.body().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + r.code() + " " + reason(r.code()) + "\r\nContent-Type: " + r.type() + "\r\nContent-Length: " + b.length
                    + (r.location() != null ? "\r\nLocation: " + r.location().replaceAll("[\\r\\n]", "") : "") + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        } catch (IOException | RuntimeException e) { }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) { if (sb.length() == 0) throw new EOFException(); break; }
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    private static String reason(int code) {
        return switch (code) { case 200 -> "OK"; case 302 -> "Found"; case 400 -> "Bad Request"; case 401 -> "Unauthorized";
            case 403 -> "Forbidden"; case 404 -> "Not Found"; case 405 -> "Method Not Allowed"; case 409 -> "Conflict"; default -> "Error"; };
    }

    static Reply json(int code, String body) { return new Reply(code, "application/json; charset=utf-8", body, null); }
    static Reply error(int code, String msg) { return json(code, "{\"error\":" + q(msg) + "}"); }

    private synchronized Reply handle(String verb, String target, String body, String origin) {
        // A proxy request carries the absolute form "http://host/path?query": route by the path only.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int p = target.indexOf('/', target.indexOf("//") + 2);
            target = p < 0 ? "/" : target.substring(p);
        }
        int qm = target.indexOf('?');
        String path = qm < 0 ? target : target.substring(0, qm), query = qm < 0 ? "" : target.substring(qm + 1);
        requests.add(origin + path);
        try {
            switch (path) {
                case "/lobby": if (verb.equals("GET")) return lobby(parse(query)); break;
                case "/restserver.php": if (verb.equals("POST")) return restServer(parse(body)); break;
                case "/login.php": if (verb.equals("GET")) return login(parse(query)); break;
                case "/connect/prompt_feed.php": if (verb.equals("GET")) return promptFeed(parse(query)); break;
                default: return error(404, "no such path: " + path);
            }
            return error(405, verb + " not allowed on " + path);
        } catch (Bad e) {
            return error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            return error(500, e.toString());
        }
    }

    // ---- score server ----
    private Reply lobby(Map<String, byte[]> p) throws Bad {
        String method = str(p, "method");
        User u = null;
        String secret;
        if ("openSession".equals(method)) {
            secret = str(p, "project");
            if (secret == null) throw new Bad(400, "project missing");
        } else {
            u = sessions.get(str(p, "session"));
            if (u == null) throw new Bad(401, "unknown session");
            secret = u.project;
        }
        checkSig(p, secret);
        if (method == null) throw new Bad(400, "method missing");
        switch (method) {
            case "openSession": {
                String key = secret + "\n" + str(p, "udid");
                u = users.get(key);
                if (u == null) {
                    u = new User();
                    u.id = ++nextUser;
                    u.project = secret;
                    int n = u.id;
                    while (taken(u, "Player" + n)) n += 1000;   // a default name nobody took: [A-Za-z0-9]{1,20}
                    u.name = "Player" + n;
                    users.put(key, u);
                }
                String token = Integer.toHexString(u.id) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                sessions.put(token, u);
                return json(200, profile(u, token));
            }
            case "updateProfile": {
                String name = str(p, "name");
                if (name != null && name.trim().isEmpty()) throw new Bad(400, "empty name");
                if (name != null && taken(u, name)) throw new Bad(409, "name taken");
                if (name != null) u.name = name;
                if (p.get("model") != null) u.model = str(p, "model");
                if (p.get("system") != null) u.system = str(p, "system");
                if (p.get("country") != null) u.country = str(p, "country");
                if (p.get("language") != null) u.language = str(p, "language");
                return json(200, "{}");
            }
            case "sendScore":
                scores.add(new Score(u, num(p, "mode", 0), num(p, "value", null), System.currentTimeMillis()));
                return json(200, "{}");
            case "getScores": {
                int scope = num(p, "scope", 3), mode = num(p, "mode", 0), limit = Math.max(0, num(p, "limit", 10));
                long now = System.currentTimeMillis();
                long since = switch (scope) { case 1 -> now - 86_400_000L; case 2 -> now - 7 * 86_400_000L; case 3 -> Long.MIN_VALUE;
                    default -> throw new Bad(400, "scope must be 1, 2 or 3"); };
                Map<User, Score> best = new HashMap<>();
                for (Score s : scores) {
                    if (s.user().project.equals(u.project) && s.mode() == mode && s.time() >= since) {
                        Score b = best.get(s.user());
                        if (b == null || s.value() > b.value()) best.put(s.user(), s);
                    }
                }
                List<Score> list = new ArrayList<>(best.values());
                list.sort(Comparator.comparingInt(Score::value).reversed().thenComparingLong(Score::time));
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < Math.min(limit, list.size()); i++) {
                    Score s = list.get(i);
                    sb.append(i > 0 ? "," : "").append("{\"rank\":").append(i).append(",\"user\":").append(q(s.user().name))
                      .append(",\"value\":").append(s.value()).append(",\"age\":").append((now - s.time()) / 1000)
                      .append(",\"country\":").append(q(s.user().country == null ? "" : s.user().country)).append('}');
                }
                return json(200, sb.append(']').toString());
            }
            case "getProfile":
                return json(200, profile(u, str(p, "session")));
            default:
                throw new Bad(400, "unknown method: " + method);
        }
    }

    private boolean taken(User self, String name) {
        for (User o : users.values()) if (o != self && o.project.equals(self.project) && name.equalsIgnoreCase(o.name)) return true;
        return false;
    }

    private static String profile(User u, String session) {
        return "{\"session\":" + q(session) + ",\"user\":" + u.id + ",\"name\":" + q(u.name) + ",\"model\":" + q(u.model)
                + ",\"system\":" + q(u.system) + ",\"country\":" + q(u.country) + ",\"language\":" + q(u.language) + "}";
    }

    // ---- Facebook stand-in ----
    private Reply restServer(Map<String, byte[]> p) throws Bad {
        String secret = FB_SECRET;
        if ("1".equals(str(p, "ss"))) secret = fbSessions.get(str(p, "session_key"));  // session-secret signing
        if (secret == null) throw new Bad(403, "unknown session_key");
        checkSig(p, secret);
        String method = str(p, "method");
        // Only auth.getSession is answered, and any other method gets 400. Facebook's REST server
        // offered many methods.
        if (!"auth.getSession".equals(method)) throw new Bad(400, "unsupported method: " + method);
        if (!authTokens.remove(str(p, "auth_token"))) throw new Bad(400, "invalid or used auth_token");
        int n = ++nextFb;
        fbSessions.put("sk-" + n, "ss-" + n);
        return json(200, "{\"session_key\":" + q("sk-" + n) + ",\"uid\":" + n + ",\"secret\":" + q("ss-" + n) + ",\"expires\":0}");
    }

    /**
     * No login form is shown and no credentials are checked. Each GET mints a fresh auth_token and
     * replies 302 straight to next with the token appended. Facebook's login page waits for the
     * user to sign in first.
     */
    private Reply login(Map<String, byte[]> p) {
        String token = "tok" + ++nextToken + "x" + Integer.toHexString(random.nextInt() & 0xfffffff);
        authTokens.add(token);
        String next = Objects.requireNonNullElse(str(p, "next"), "fbconnect://success");
        String link = next + (next.indexOf('?') < 0 ? "?" : "&") + "auth_token=" + token;
        return page("Log in", "<p>Stand-in login.</p><a href=\"" + html(link) + "\">Log in</a> <a href=\"fbconnect://cancel\">Cancel</a>", link);
    }

    /**
     * The attachment is recorded and the reply redirects at once to callback, so every story
     * counts as published. Facebook's feed dialog waits for the user to choose Publish or Skip.
     */
    private Reply promptFeed(Map<String, byte[]> p) {
        String attachment = Objects.requireNonNullElse(str(p, "attachment"), "");
        posts.add(attachment);
        String ok = Objects.requireNonNullElse(str(p, "callback"), "fbconnect://success");
        String cancel = Objects.requireNonNullElse(str(p, "cancel"), "fbconnect://cancel");
        return page("Publish story", "<pre>" + html(attachment) + "</pre><a href=\"" + html(ok) + "\">Publish</a> <a href=\""
                + html(cancel) + "\">Skip</a>", ok);
    }

    private static Reply page(String title, String body, String location) {
        return new Reply(302, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + html(title) + "</title></head><body>"
                + body + "</body></html>", location);
    }

    // ---- decoding, signatures, JSON ----
    /** Pairs in arrival order; a bare key (no '=') maps to null. Values are the decoded bytes, as the client signs them. */
    static Map<String, byte[]> parse(String q) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(utf8(unescape(eq < 0 ? pair : pair.substring(0, eq))), eq < 0 ? null : unescape(pair.substring(eq + 1)));
        }
        return m;
    }

    /** '+' is a space; '%' and two hex digits are a byte (either case); a '%' without them stands for itself. */
    static byte[] unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            int v = esc(s, i);
            if (c == '+') { out.write(' '); i++; continue; }
            if (v < 0) { out.write(c); i++; continue; }
            out.write(v);
            i += 3;
        }
        return out.toByteArray();
    }
    private static int hex(String s, int i) { return i < s.length() ? Character.digit(s.charAt(i), 16) : -1; }
    private static int esc(String s, int i) {
        int a = hex(s, i + 1), b = hex(s, i + 2);
        return s.charAt(i) == '%' && a >= 0 && b >= 0 ? a * 16 + b : -1;
    }

    /** Reads 1- to 3-byte sequences (UTF-8, CESU-8 surrogates, modified-UTF-8 NUL); a stray byte reads as U+FFFD. */
    static String utf8(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff, n = c < 0x80 ? 0 : c >= 0xc0 && c < 0xe0 ? 1 : c >= 0xe0 && c < 0xf0 ? 2 : -1;
            for (int k = 1; k <= n; k++) if (i + k >= b.length || (b[i + k] & 0xc0) != 0x80) n = -1;
            if (n < 0) { sb.append('\uFFFD'); continue; }
            int v = n == 0 ? c : n == 1 ? c & 0x1f : c & 0x0f;
            for (int k = 1; k <= n; k++) v = v << 6 | (b[i + k] & 0x3f);
            sb.append((char) v);
            i += n;
        }
        return sb.toString();
    }

    static String str(Map<String, byte[]> p, String key) { byte[] v = p.get(key); return v == null ? null : utf8(v); }

    static int num(Map<String, byte[]> p, String key, Integer dflt) throws Bad {
        String v = str(p, key);
        if (v == null && dflt != null) return dflt;
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { throw new Bad(400, "bad integer " + key + "=" + v); }
    }

    /** md5hex over the pairs sorted by key (sig left out) of key + "=" + value (null as "null"), then the secret. */
    static void checkSig(Map<String, byte[]> p, String secret) throws Bad {
        String sig = str(p, "sig");
        if (sig == null || !sig.equals(sign(p, secret))) throw new Bad(403, "signature mismatch");
    }

    static String sign(Map<String, byte[]> p, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (String k : new TreeMap<>(p).keySet()) {
                if (k.equals("sig")) continue;
                md.update((k + "=").getBytes(StandardCharsets.UTF_8));
                md.update(p.get(k) == null ? "null".getBytes(StandardCharsets.UTF_8) : p.get(k));
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest(secret.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** A JSON string in plain ASCII (everything else as \\uXXXX, so only BMP units reach the client), or null. */
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
