/*
 * Stands in for the app's backend, which can't be had: a small HTTP server on loopback that
 * answers the me.ixroza app API (Client, WebPageTask, the /v2/... web pages) and the velvilia
 * offer-wall API (/pt/..., /sp/..., /mj/...) from the request and the server's state (State).
 * Requests come as the app's Jni sends them: POST form fields "data" (the request JSON text) and
 * "jm" (plus the query string), GET for the update check, the points total and the web pages,
 * multipart for screenshot uploads.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {
    private final HttpServer http;
    private final String url;
    final State state = new State();
    private final Map<String, Handler> routes = new HashMap<String, Handler>();

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A refused request: becomes {"isok":false,"err":..,"etype":..,"msg":..}. */
    static final class Refused extends RuntimeException {
        final String err, etype;

        Refused(String err, String etype, String msg) {
            super(msg);
            this.err = err;
            this.etype = etype;
        }
    }

    /** A reply that is not JSON: a web page, an image, a file. */
    static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static final class Req {
        String method, path;
        final Map<String, String> query = new HashMap<String, String>();
        final Map<String, String> form = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        JSONObject data = new JSONObject();

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        state.base = url;
        new AppApi(this).register();
        new WallApi(this).register();
        new Pages(this).register();
    }

    /** Starts the server on the port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server stand-in on port " + port, e);
        }
    }

    public String url() {
        return url;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    // ------------------------------------------------------------------ what tests may read

    /** The last SMS code the server sent to the phone number, or null. */
    public synchronized String lastSmsCode(String mobile) {
        return state.smsCodes.get(mobile.replace(" ", ""));
    }

    /** The user's points balance ("dami"), or -1 for an unknown uid. */
    public synchronized long points(String uid) {
        State.User u = state.users.get(uid);
        return u == null ? -1 : u.dami;
    }

    /** Gives a user points, as if earned elsewhere (e.g. to afford a draw or an exchange). */
    public synchronized void addPoints(String uid, long amount) {
        state.earn(state.users.get(uid), amount, "测试奖励");
    }

    /** The uids of the registered users, in registration order. */
    public synchronized List<String> uids() {
        return new ArrayList<String>(state.users.keySet());
    }

    /** The phone number bound to the user, or null. */
    public synchronized String mobile(String uid) {
        State.User u = state.users.get(uid);
        return u == null ? null : u.mobile;
    }

    /** The user's account as the server keeps it: "nick gender birthday email", or null. */
    public synchronized String profile(String uid) {
        State.User u = state.users.get(uid);
        return u == null ? null : u.nick + " " + u.gender + " " + u.birthday + " " + u.email;
    }

    /** Moves the server's clock ahead (a trial time passing, the next day coming). */
    public synchronized void advanceClock(long millis) {
        state.clockOffset += millis;
    }

    /** Puts the server's clock back on the machine's time. */
    public synchronized void resetClock() {
        state.clockOffset = 0;
    }

    /** Makes the server's draws repeatable from here on (lucky-draw prizes, SMS codes). */
    public synchronized void seed(long seed) {
        state.random.setSeed(seed);
    }

    /** Registers another user (e.g. the friend whose invite code a new user enters); its uid. */
    public synchronized String register() throws Exception {
        return state.register(new JSONObject()).uid;
    }

    /** Offers the user the promo check-in with its QZone variant ("sqzone"), as an operator may. */
    public synchronized void offerQzoneCheckin(String uid) {
        state.users.get(uid).done.add("offer:sqzone");
    }

    /** Feedback texts sent from the feedback page. */
    public synchronized List<String> feedbacks() {
        return new ArrayList<String>(state.feedbacks);
    }

    /** Password-reset mails "sent" (one line each: the address and the new password). */
    public synchronized List<String> mails() {
        return new ArrayList<String>(state.mails);
    }

    /** The events the server recorded (track events, push polls, wall records), as JSON texts, oldest first. */
    public synchronized List<String> events() {
        List<String> out = new ArrayList<String>();
        for (JSONObject e : state.events) {
            out.add(e.toString());
        }
        return out;
    }

    /** Publishes a version of the app (the update check offers it when it is newer than the app's). */
    public synchronized void publishVersion(String ver, boolean must) {
        try {
            state.data.getJSONObject("update").put("ver", ver).put("must", must);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        StubServer s = start(port);
        System.out.println("server stand-in listening on " + s.url());
    }

    // ------------------------------------------------------------------ plumbing

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("isok", true).put("data", data);
    }

    /** The offer-wall shape: data is JSON text. */
    static JSONObject wallOk(JSONObject data) throws Exception {
        return new JSONObject().put("isok", true).put("data", data.toString());
    }

    static Refused refuse(String err, String msg) {
        return new Refused(err, "error", msg);
    }

    static Refused warn(String err, String msg) {
        return new Refused(err, "warning", msg);
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        int code = 200;
        try {
            Req r = read(ex);
            Handler h = routes.get(r.path);
            if (h == null && r.path.startsWith("/tasks/v2.5/") && r.path.endsWith("points.json")) {
                h = routes.get("*points");
            }
            if (h == null) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    if (e.getKey().endsWith("/") && r.path.startsWith(e.getKey())) {
                        h = e.getValue();
                    }
                }
            }
            if (h == null) {
                code = 404;
                reply = new Raw("text/plain; charset=utf-8", ("no such page: " + r.path).getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    reply = h.handle(r);
                }
            }
        } catch (Refused e) {
            reply = "{\"isok\":false,\"err\":" + JSONObject.quote(e.err) + ",\"etype\":" + JSONObject.quote(e.etype)
                    + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            code = 500;
            reply = new Raw("text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body;
        String type;
        if (reply instanceof Raw) {
            body = ((Raw) reply).body;
            type = ((Raw) reply).type;
        } else {
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
        }
        String data = r.form.get("data");
        if (data != null && data.trim().startsWith("{")) {
            r.data = new JSONObject(data);
        }
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Fields go to form, file parts (those with a filename) to files. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            int n = headers.indexOf("name=\"");
            if (n < 0) {
                continue;
            }
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                r.files.put(name, bytes);
            } else {
                r.form.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ------------------------------------------------------------------ shared helpers of the handlers

    /** The signed-in user: the token of the query (tk, or apptk where the app puts it there) or of the body. */
    State.User user(Req r) throws Exception {
        String tk = r.q("tk");
        if (tk.isEmpty()) {
            tk = r.data.optString("tk", "");
        }
        State.User u = state.tokens.get(tk);
        if (u == null) {
            u = state.tokens.get(r.q("apptk"));
        }
        if (u == null) {
            throw refuse("e01", "登录已失效，请重新登录");
        }
        state.seen(u, r.data);
        return u;
    }

    /** The user of an offer-wall request, found by device. */
    State.User wallUser(Req r) throws Exception {
        State.User u = state.byDevice(r.data);
        if (u == null) {
            throw refuse("c105", "请先登录");
        }
        return u;
    }

    static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + "<h3>" + esc(title) + "</h3>" + body + "</body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The downloadable file of an app task: a small archive naming the package. */
    static Raw apk(String pkg) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
            manifest.setTime(1500000000000L); // a fixed date: every download of the app is the same file
            zip.putNextEntry(manifest);
            zip.write(("Manifest-Version: 1.0\r\nPackage: " + pkg + "\r\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Raw("application/vnd.android.package-archive", out.toByteArray());
    }

    /** A small square image whose colour follows its name (icons, banners, QR codes). */
    static Raw image(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray());
    }

    static JSONArray wrap(String key, List<JSONObject> items) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) {
            a.put(new JSONObject().put(key, o));
        }
        return a;
    }
}
