/*
 * Stand-in for the vendor's token server (which cannot be had), and for the web site's page of
 * web-site activation. One HTTP server on 127.0.0.1 answers, whatever the host in the request:
 *   POST /cn/manage/token/gprs_*     binary protocol of unnamed.TokenClient (Packet in,
 *                                    PacketDecoder's layout out): commands 1 to 7
 *   GET  /cn/mbtoken3/mbtoken3_*     JSON protocol of unnamed.Account and unnamed.AccountManager
 *   POST /sms?to=ADDRESS             an SMS sent by the phone (the SMS stand-in
 *                                    org.microemu.cldc.sms.Connection posts it here)
 *   GET  /web/activate?code=INIT     the web site's page: the 4-digit check code of an init code
 *   GET  /web/token?uin=N            the code the server computes now for the account's token
 * The program reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT (MicroEmulator's
 * HTTP goes through java.net), so requests come with absolute URIs for any host.
 * State (accounts, tokens, sessions, SMS received) lives in this JVM only.
 *
 * Start: java -cp target/test-classes:target/classes stubs.TokenServer PORT [--seed-download] [--no-phone UIN]...
 * In-process (tests): TokenServer.start(0) returns the port and points http.proxyHost/Port at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class TokenServer {
    /** The number the activation SMS goes to (answer of command 2). */
    public static final String SMS_PORT = "1066588800";
    /** Seconds a JSON session lives after its last request. */
    static final int SESSION_SECONDS = 600;
    /** Seconds an account login (login, fast_login) lasts. */
    static final int LOGIN_SECONDS = 300;
    /** Accounts one token may hold. */
    static final int MAX_ACCOUNTS = 5;
    /** Services at the head of the list that the client shows apart (id_fixed_svc_cnt). */
    static final int FIXED_SERVICES = 2;

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    private static final Map<Long, Account> accounts = new HashMap<Long, Account>();
    private static final List<Token> tokens = new ArrayList<Token>();
    private static final Map<String, Session> sessions = new HashMap<String, Session>();
    private static final Set<Long> noPhone = new HashSet<Long>();
    private static boolean seedDownload;
    private static Map<String, Object> update;

    private TokenServer() {
    }

    static final class Token {
        byte[] seed;
        long serial;
        final List<Long> uins = new ArrayList<Long>();
    }

    static final class Service {
        final int id;
        final String name;
        final String desc;
        boolean value;
        /** Refuses to be switched off (the server's own rule). */
        final boolean keepOn;
        final List<Service> children = new ArrayList<Service>();

        Service(int id, String name, String desc, boolean value, boolean keepOn) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.value = value;
            this.keepOn = keepOn;
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = Json.obj("id", Long.valueOf(id), "name", name, "desc", desc, "value", Long.valueOf(value ? 1 : 0));
            if (!children.isEmpty()) {
                List<Object> l = new ArrayList<Object>();
                for (Service c : children) {
                    l.add(c.toJson());
                }
                m.put("child", l);
            }
            return m;
        }
    }

    static final class Account {
        final long uin;
        String nick;
        String password = "123456";
        Token token;
        /** Text of the activation SMS that arrived, null while none has. */
        String sms;
        /** The key exchange of command 3 in progress. */
        BigInteger shared;
        long exchangeSerial;
        /** The seed waiting for command 7 after bind answered 10. */
        byte[] pendingSeed;
        final List<Service> services = new ArrayList<Service>();

        Account(long uin) {
            this.uin = uin;
            String s = String.valueOf(uin);
            nick = "\u7528\u6237" + s.substring(Math.max(0, s.length() - 4));
            services.add(new Service(1, "\u767B\u5F55\u4FDD\u62A4", "\u767B\u5F55\u65F6\u9A8C\u8BC1\u4EE4\u724C", true, false));
            services.add(new Service(2, "\u652F\u4ED8\u4FDD\u62A4", "\u4E0D\u80FD\u5173\u95ED", true, true));
            services.add(new Service(11, "\u90AE\u7BB1\u9501", "\u767B\u5F55\u90AE\u7BB1\u65F6\u9A8C\u8BC1", false, false));
            Service games = new Service(12, "\u6E38\u620F\u9501", "\u9501\u5B9A\u6E38\u620F", false, false);
            games.children.add(new Service(121, "\u6E38\u620F A", "", false, false));
            games.children.add(new Service(122, "\u6E38\u620F B", "", true, false));
            services.add(games);
        }

        String mask() {
            String s = String.valueOf(uin);
            return s.length() <= 4 ? s : s.substring(0, 2) + "****" + s.substring(s.length() - 2);
        }

        Service find(int id) {
            for (Service s : services) {
                if (s.id == id) {
                    return s;
                }
                for (Service c : s.children) {
                    if (c.id == id) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    static final class Session {
        final String id;
        final byte[] key;
        long lastUse;
        Token token;
        final Map<Long, Long> logins = new HashMap<Long, Long>();

        Session(String id, byte[] key) {
            this.id = id;
            this.key = key;
        }
    }

    // ---------------------------------------------------------------- start, stop, test hooks

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) and points java.net's HTTP proxy
     * (http.proxyHost/http.proxyPort) at it; returns the port. Stopping leaves the proxy set, so
     * no request can go past it.
     */
    public static int start(int port) throws IOException {
        synchronized (LOCK) {
            if (server != null) {
                return server.getAddress().getPort();
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            int actual = server.getAddress().getPort();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(actual));
            return actual;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
    }

    /** Forgets every account, token, session and setting. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            tokens.clear();
            sessions.clear();
            noPhone.clear();
            seedDownload = false;
            update = null;
        }
    }

    /** When on, bind (command 4) answers 10 and the seed comes by command 7. */
    public static void setSeedDownload(boolean on) {
        synchronized (LOCK) {
            seedDownload = on;
        }
    }

    /** The account has no security phone: command 2 answers 102. */
    public static void setNoSecurityPhone(long uin) {
        synchronized (LOCK) {
            noPhone.add(Long.valueOf(uin));
        }
    }

    /** The update section exchange_key answers with from now on; null type removes it. */
    public static void setUpdate(Integer type, String version, String name, String url) {
        synchronized (LOCK) {
            update = type == null ? null : Json.obj("type", Long.valueOf(type.intValue()), "version", version, "name", name,
                    "url", url, "market_url", url, "feature", "");
        }
    }

    /** The code the server computes now for the token the account is bound to, or null. */
    public static String tokenCode(long uin) {
        synchronized (LOCK) {
            Account a = accounts.get(Long.valueOf(uin));
            return a == null || a.token == null ? null : TokenMath.tokenCode(a.token.seed, System.currentTimeMillis());
        }
    }

    /** The accounts bound to the same token as this one (empty when it is bound to none). */
    public static List<Long> accountsOnToken(long uin) {
        synchronized (LOCK) {
            Account a = accounts.get(Long.valueOf(uin));
            return a == null || a.token == null ? new ArrayList<Long>() : new ArrayList<Long>(a.token.uins);
        }
    }

    /** Whether the activation SMS of the account has arrived and not been used yet. */
    public static boolean smsArrived(long uin) {
        synchronized (LOCK) {
            Account a = accounts.get(Long.valueOf(uin));
            return a != null && a.sms != null;
        }
    }

    public static String password(long uin) {
        synchronized (LOCK) {
            return account(uin).password;
        }
    }

    /** The server's state of a service (or child service) of the account, null if unknown. */
    public static Boolean serviceValue(long uin, int id) {
        synchronized (LOCK) {
            Service s = account(uin).find(id);
            return s == null ? null : Boolean.valueOf(s.value);
        }
    }

    /** The web site's answer: the check code of a 24-character init code, or null. */
    public static String checkCode(String initCode) {
        return TokenMath.checkCode(initCode);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--seed-download")) {
                setSeedDownload(true);
            } else if (args[i].equals("--no-phone") && i + 1 < args.length) {
                setNoSecurityPhone(Long.parseLong(args[++i]));
            } else {
                System.err.println("usage: TokenServer PORT [--seed-download] [--no-phone UIN]...");
                System.exit(2);
            }
        }
        port = start(port);
        log("listening on 127.0.0.1:" + port + "; SMS number " + SMS_PORT);
    }

    // ---------------------------------------------------------------- HTTP

    private static void log(String s) {
        System.out.println("[token-stub] " + s);
    }

    private static Account account(long uin) {
        Account a = accounts.get(Long.valueOf(uin));
        if (a == null) {
            a = new Account(uin);
            accounts.put(Long.valueOf(uin), a);
        }
        return a;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (LOCK) {
                if (path.startsWith("/cn/manage/token/gprs_")) {
                    byte[] answer = binary(body);
                    if (answer == null) {
                        send(ex, 400, "text/plain", "bad packet".getBytes("UTF-8"));
                    } else {
                        send(ex, 200, "application/octet-stream", answer);
                    }
                } else if (path.startsWith("/cn/mbtoken3/mbtoken3_")) {
                    String op = name.substring("mbtoken3_".length());
                    if (op.equals("get_photo")) {
                        byte[] png = photo(q);
                        if (png == null) {
                            send(ex, 403, "text/plain", "no photo".getBytes("UTF-8"));
                        } else {
                            send(ex, 200, "image/png", png);
                        }
                    } else {
                        String text = Json.write(json(op, q));
                        log(op + " -> " + text);
                        send(ex, 200, "text/plain; charset=UTF-8", text.getBytes("UTF-8"));
                    }
                } else if (path.equals("/sms")) {
                    sms(q.get("to"), new String(body, "UTF-8"));
                    send(ex, 200, "text/plain", "sent".getBytes("UTF-8"));
                } else if (path.equals("/web/activate")) {
                    send(ex, 200, "text/html; charset=UTF-8", activatePage(q.get("code")).getBytes("UTF-8"));
                } else if (path.equals("/web/token")) {
                    String uin = q.get("uin");
                    String code = uin == null || !uin.matches("\\d{1,18}") ? null : tokenCode(Long.parseLong(uin));
                    send(ex, code == null ? 404 : 200, "text/plain", (code == null ? "no token" : code).getBytes("UTF-8"));
                } else {
                    send(ex, 404, "text/plain", ("no such page: " + path).getBytes("UTF-8"));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) {
            return m;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---------------------------------------------------------------- SMS and web page

    private static void sms(String to, String text) {
        String number = to == null ? "" : to.trim();
        if (number.startsWith("sms://")) {
            number = number.substring(6);
        }
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(0, colon);
        }
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        String t = text.trim();
        if (number.equals(SMS_PORT) && t.matches("\\d{1,18}")) {
            account(Long.parseLong(t)).sms = t;
            log("SMS to " + number + " arrived for account " + t);
        } else {
            log("SMS to " + number + " (\"" + t + "\") is not an activation SMS; dropped");
        }
    }

    private static String activatePage(String code) {
        StringBuilder sb = new StringBuilder("<html><body><h3>Web-site activation</h3>"
                + "<form action=\"/web/activate\">Init code: <input name=\"code\" size=\"32\"> <input type=\"submit\"></form>");
        if (code != null) {
            String check = TokenMath.checkCode(code);
            String shown = code.replace("&", "&amp;").replace("<", "&lt;");
            if (check == null) {
                sb.append("<p>Not an init code: ").append(shown).append(" (24 letters and digits)</p>");
            } else {
                sb.append("<p>Init code ").append(shown).append(": check code <b id=\"check\">").append(check).append("</b></p>");
            }
        }
        return sb.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- binary protocol

    private static final int HEADER = 28;
    private static final int EXTRA = 124;

    private static byte[] binary(byte[] req) throws IOException {
        if (req.length < 157 || req[0] != 2 || req[req.length - 1] != 3) {
            log("binary: malformed packet of " + req.length + " bytes");
            return null;
        }
        long uin = readUInt32(req, 1);
        int cmd = ((req[20] & 0xff) << 8) | (req[21] & 0xff);
        byte[] extra = new byte[req.length - 157];
        System.arraycopy(req, EXTRA, extra, 0, extra.length);
        Account a = account(uin);
        long now = System.currentTimeMillis();
        int result;
        String message = "";
        byte[] out = new byte[0];
        switch (cmd) {
        case 1:
            result = 0;
            break;
        case 2:
            a.sms = null;
            a.shared = null;
            a.pendingSeed = null;
            if (noPhone.contains(Long.valueOf(uin))) {
                result = 102;
                message = "\u8BE5\u5E10\u53F7\u672A\u7ED1\u5B9A\u5BC6\u4FDD\u624B\u673A";
            } else {
                result = 0;
                out = padded(SMS_PORT.getBytes("US-ASCII"), 32);
            }
            break;
        case 3: {
            if (extra.length < 270) {
                result = 7;
                break;
            }
            String hex = cString(extra, 2, 260);
            long serial = readLong(extra, 262);
            BigInteger pub = hex.matches("[0-9A-Fa-f]{1,256}") ? new BigInteger(hex, 16) : BigInteger.ZERO;
            if (a.sms == null) {
                result = 1;
            } else if (pub.compareTo(BigInteger.ONE) <= 0 || pub.compareTo(TokenMath.PRIME.subtract(BigInteger.ONE)) >= 0) {
                result = 7;
            } else {
                BigInteger priv = TokenMath.newPrivateKey();
                a.shared = pub.modPow(priv, TokenMath.PRIME);
                a.exchangeSerial = serial;
                a.pendingSeed = null;
                result = 0;
                out = padded(TokenMath.publicKey(priv).toString(16).toUpperCase().getBytes("US-ASCII"), 260);
            }
            break;
        }
        case 4: {
            if (extra.length < 25) {
                result = 7;
                break;
            }
            String code = cString(extra, 9, 16);
            if (a.shared == null) {
                result = 7;
            } else {
                byte[] seed = TokenMath.seedFromShared(a.shared);
                if (!TokenMath.codeMatches(seed, code, now)) {
                    result = 2;
                } else if (seedDownload) {
                    a.pendingSeed = new byte[32];
                    RANDOM.nextBytes(a.pendingSeed);
                    result = 10;
                } else {
                    bind(a, seed, a.exchangeSerial);
                    result = 0;
                    message = boundText(a);
                }
            }
            break;
        }
        case 5: {
            if (extra.length < 33) {
                result = 7;
                break;
            }
            long tokenSerial = readLong(extra, 8);
            String code = cString(extra, 17, 16);
            Token t = tokenBySerial(tokenSerial);
            if (a.sms == null) {
                result = 1;
            } else if (t == null) {
                result = 8;
            } else if (!TokenMath.codeMatches(t.seed, code, now)) {
                result = 2;
            } else if (a.token != null) {
                result = 3;
            } else if (t.uins.size() >= MAX_ACCOUNTS) {
                result = 9;
            } else {
                a.sms = null;
                a.token = t;
                t.uins.add(Long.valueOf(uin));
                result = 0;
                message = boundText(a);
            }
            break;
        }
        case 6: {
            if (extra.length < 25) {
                result = 7;
                break;
            }
            String code = cString(extra, 9, 16);
            if (a.token == null) {
                result = 4;
            } else if (!TokenMath.codeMatches(a.token.seed, code, now)) {
                result = 2;
            } else {
                unbind(a);
                result = 0;
                message = "\u5DF2\u89E3\u9664\u5E10\u53F7 " + uin + " \u7684\u7ED1\u5B9A";
            }
            break;
        }
        case 7: {
            out = new byte[257];
            long serial = extra.length >= 8 ? readLong(extra, 0) : 0;
            if (a.pendingSeed == null || a.shared == null) {
                result = 8;
            } else {
                byte[] plain = new byte[172];
                System.arraycopy(a.pendingSeed, 0, plain, 0, 32);
                putUInt32(plain, 32, now / 1000);
                writeLong(plain, 36, serial);
                for (int i = 0; i < 4; i++) {
                    byte[] sig = TokenMath.sha256((TokenMath.toHex(a.pendingSeed) + serial + i).getBytes("US-ASCII"));
                    System.arraycopy(sig, 0, plain, 44 + 32 * i, 32);
                }
                byte[] block = TeaCipher.encrypt(plain, TokenMath.cipherKey(a.shared));
                System.arraycopy(block, 0, out, 0, block.length);
                out[256] = (byte) block.length;
                bind(a, a.pendingSeed, serial);
                result = 0;
                message = boundText(a);
            }
            break;
        }
        default:
            result = 7;
        }
        log("cmd " + cmd + " account " + uin + " -> result " + result + (message.length() > 0 ? " \"" + message + "\"" : ""));
        byte[] msg = message.getBytes("UTF-8");
        byte[] ans = new byte[HEADER + 8 + msg.length + out.length + 1];
        System.arraycopy(req, 0, ans, 0, HEADER);
        ans[20] = (byte) ((cmd + 100) >> 8);
        ans[21] = (byte) (cmd + 100);
        ans[28] = (byte) (result >> 8);
        ans[29] = (byte) result;
        putUInt32(ans, 30, now / 1000);
        ans[34] = (byte) (msg.length >> 8);
        ans[35] = (byte) msg.length;
        System.arraycopy(msg, 0, ans, 36, msg.length);
        System.arraycopy(out, 0, ans, 36 + msg.length, out.length);
        ans[ans.length - 1] = 3;
        return ans;
    }

    private static String boundText(Account a) {
        return "\u5E10\u53F7 " + a.uin + " \u5DF2\u7ED1\u5B9A\u4EE4\u724C";
    }

    /** The account goes to the token of this seed (made if new), leaving any token it had. */
    private static void bind(Account a, byte[] seed, long serial) {
        unbind(a);
        Token t = null;
        for (Token x : tokens) {
            if (java.util.Arrays.equals(x.seed, seed)) {
                t = x;
            }
        }
        if (t == null) {
            t = new Token();
            t.seed = seed;
            t.serial = serial;
            tokens.add(t);
        }
        t.uins.add(Long.valueOf(a.uin));
        a.token = t;
        a.sms = null;
        a.shared = null;
        a.pendingSeed = null;
    }

    private static void unbind(Account a) {
        if (a.token != null) {
            a.token.uins.remove(Long.valueOf(a.uin));
            a.token = null;
        }
    }

    private static Token tokenBySerial(long tknSeq) {
        for (Token t : tokens) {
            if (TokenMath.tokenSerial(t.seed) == tknSeq) {
                return t;
            }
        }
        return null;
    }

    private static byte[] padded(byte[] b, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, 0, Math.min(b.length, len));
        return out;
    }

    private static String cString(byte[] b, int off, int max) throws IOException {
        int end = off;
        while (end < b.length && end - off < max && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, "US-ASCII");
    }

    private static long readUInt32(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static void putUInt32(byte[] b, int off, long v) {
        for (int i = 3; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }

    private static void writeLong(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }

    // ---------------------------------------------------------------- JSON protocol

    private static Map<String, Object> err(int code, String info, Long uin) {
        Map<String, Object> m = Json.obj("err", Long.valueOf(code), "info", info);
        if (uin != null) {
            m.put("uin", uin);
        }
        return m;
    }

    private static List<Object> uinList(Token t) {
        List<Object> l = new ArrayList<Object>();
        for (Long u : t.uins) {
            Account a = account(u.longValue());
            l.add(Json.obj("uin", u, "uin_mask", a.mask(), "nick", a.nick));
        }
        return l;
    }

    private static List<Object> serviceList(Account a) {
        List<Object> l = new ArrayList<Object>();
        for (Service s : a.services) {
            l.add(s.toJson());
        }
        return l;
    }

    /** The session of sess_id while it lives, touched; null otherwise. */
    private static Session session(Map<String, String> q) {
        Session s = sessions.get(q.get("sess_id"));
        long now = System.currentTimeMillis() / 1000;
        if (s == null || s.lastUse + SESSION_SECONDS <= now) {
            return null;
        }
        s.lastUse = now;
        return s;
    }

    /** The decrypted JSON object of the data parameter, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Session s, Map<String, String> q) {
        String hex = q.get("data");
        if (hex == null || !hex.matches("([0-9A-Fa-f]{2})+")) {
            return null;
        }
        byte[] plain = TeaCipher.decrypt(TokenMath.hexToBytes(hex), s.key);
        if (plain == null) {
            return null;
        }
        try {
            Object o = Json.parse(new String(plain, "UTF-8"));
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Long uinParam(Map<String, String> q) {
        String u = q.get("uin");
        return u != null && u.matches("\\d{1,18}") ? Long.valueOf(u) : null;
    }

    private static boolean loggedIn(Session s, long uin) {
        Long until = s.logins.get(Long.valueOf(uin));
        return until != null && until.longValue() > System.currentTimeMillis() / 1000 && s.token != null
                && s.token.uins.contains(Long.valueOf(uin));
    }

    private static Map<String, Object> json(String op, Map<String, String> q) {
        long now = System.currentTimeMillis();
        if (op.equals("exchange_key")) {
            String hex = q.get("pub_key");
            BigInteger pub = hex != null && hex.matches("[0-9A-Fa-f]{1,256}") ? new BigInteger(hex, 16) : BigInteger.ZERO;
            if (pub.compareTo(BigInteger.ONE) <= 0 || pub.compareTo(TokenMath.PRIME.subtract(BigInteger.ONE)) >= 0) {
                return err(101, "\u516C\u94A5\u65E0\u6548", null);
            }
            BigInteger priv = TokenMath.newPrivateKey();
            byte[] id = new byte[8];
            RANDOM.nextBytes(id);
            Session s = new Session(TokenMath.toHex(id), TokenMath.cipherKey(pub.modPow(priv, TokenMath.PRIME)));
            s.lastUse = now / 1000;
            sessions.put(s.id, s);
            Map<String, Object> m = Json.obj("err", Long.valueOf(0), "sess_id", s.id, "valid_time", Long.valueOf(SESSION_SECONDS),
                    "pub_key", TokenMath.publicKey(priv).toString(16).toUpperCase());
            if (update != null) {
                m.put("update", update);
            }
            return m;
        }
        Long uin = uinParam(q);
        Session s = session(q);
        if (s == null) {
            return err(104, "\u4F1A\u8BDD\u5DF2\u8FC7\u671F", uin);
        }
        if (op.equals("get_uin_list") || op.equals("fast_login")) {
            Map<String, Object> d = data(s, q);
            if (d == null) {
                return err(103, "\u6570\u636E\u89E3\u5BC6\u5931\u8D25", null);
            }
            Token t = null;
            try {
                t = tokenBySerial(Long.parseLong(String.valueOf(d.get("tkn_seq"))));
            } catch (NumberFormatException e) {
                // no such token
            }
            if (t == null) {
                return err(105, "\u4EE4\u724C\u672A\u6FC0\u6D3B", null);
            }
            if (!TokenMath.codeMatches(t.seed, String.valueOf(d.get("code")), now)) {
                return err(102, "\u52A8\u6001\u5BC6\u7801\u9519\u8BEF", null);
            }
            s.token = t;
            if (op.equals("get_uin_list")) {
                return Json.obj("err", Long.valueOf(0), "uinlist", uinList(t));
            }
            if (t.uins.isEmpty()) {
                return err(103, "\u4EE4\u724C\u672A\u7ED1\u5B9A\u5E10\u53F7", null);
            }
            Long login = Long.valueOf(0);
            Object l = d.get("login_uin");
            if (l instanceof Number) {
                login = Long.valueOf(((Number) l).longValue());
            }
            if (!t.uins.contains(login)) {
                login = t.uins.get(0);
            }
            s.logins.put(login, Long.valueOf(now / 1000 + LOGIN_SECONDS));
            Account a = account(login.longValue());
            return Json.obj("err", Long.valueOf(0), "uinlist", uinList(t), "login_uin", login, "safe_svc", serviceList(a),
                    "id_fixed_svc_cnt", Long.valueOf(FIXED_SERVICES));
        }
        if (uin == null) {
            return err(101, "\u7F3A\u5C11\u5E10\u53F7", null);
        }
        if (s.token == null || !s.token.uins.contains(uin)) {
            return err(103, "\u5E10\u53F7\u672A\u7ED1\u5B9A\u6B64\u4EE4\u724C", uin);
        }
        Account a = account(uin.longValue());
        if (op.equals("login")) {
            if (!TokenMath.codeMatches(s.token.seed, q.get("tkn_code"), now)) {
                return err(102, "\u52A8\u6001\u5BC6\u7801\u9519\u8BEF", uin);
            }
            s.logins.put(uin, Long.valueOf(now / 1000 + LOGIN_SECONDS));
            return Json.obj("err", Long.valueOf(0), "uin", uin, "valid_time", Long.valueOf(LOGIN_SECONDS));
        }
        if (!loggedIn(s, uin.longValue())) {
            return err(109, "\u8BF7\u91CD\u65B0\u767B\u5F55", uin);
        }
        if (op.equals("get_all_services")) {
            return Json.obj("err", Long.valueOf(0), "uin", uin, "data", serviceList(a), "id_fixed_svc_cnt", Long.valueOf(FIXED_SERVICES));
        }
        Map<String, Object> d = data(s, q);
        if (d == null) {
            return err(103, "\u6570\u636E\u89E3\u5BC6\u5931\u8D25", uin);
        }
        if (op.equals("modify_pwd")) {
            Object pwd = d.get("pwd");
            if (!(pwd instanceof String) || ((String) pwd).length() < 6 || ((String) pwd).length() > 16) {
                return err(110, "\u5BC6\u7801\u5E94\u4E3A6\u523016\u4F4D", uin);
            }
            a.password = (String) pwd;
            log("password of " + uin + " is now " + pwd);
            return Json.obj("err", Long.valueOf(0), "uin", uin);
        }
        if (op.equals("set_service_status")) {
            Object list = d.get("conf_data");
            if (!(list instanceof List) || ((List<?>) list).isEmpty()) {
                return err(101, "\u8BF7\u6C42\u9519\u8BEF", uin);
            }
            for (Object o : (List<?>) list) {
                Map<?, ?> e = o instanceof Map ? (Map<?, ?>) o : null;
                Service svc = e != null && e.get("id") instanceof Number ? a.find(((Number) e.get("id")).intValue()) : null;
                if (svc == null || !(e.get("value") instanceof Number)) {
                    return err(111, "\u670D\u52A1\u4E0D\u5B58\u5728", uin);
                }
                boolean on = ((Number) e.get("value")).intValue() != 0;
                if (!on && svc.keepOn) {
                    return err(112, "\u8BE5\u670D\u52A1\u4E0D\u80FD\u5173\u95ED", uin);
                }
            }
            for (Object o : (List<?>) list) {
                Map<?, ?> e = (Map<?, ?>) o;
                a.find(((Number) e.get("id")).intValue()).value = ((Number) e.get("value")).intValue() != 0;
            }
            return Json.obj("err", Long.valueOf(0), "uin", uin);
        }
        return err(101, "\u672A\u77E5\u8BF7\u6C42 " + op, uin);
    }

    /** A small avatar for a bound account of the session's token, or null. */
    private static byte[] photo(Map<String, String> q) throws IOException {
        Session s = session(q);
        Long uin = uinParam(q);
        if (s == null || uin == null || s.token == null || !s.token.uins.contains(uin)) {
            return null;
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((int) (uin.longValue() * 2654435761L) & 0xffffff));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.WHITE);
        g.fillOval(4, 2, 8, 8);
        g.fillRect(2, 11, 12, 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
