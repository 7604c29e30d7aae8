// Stand-in for the app's backend server, which cannot be had here: the HTTP server on 127.0.0.1 (start/stop, request parsing, routing, replies, files).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The backend the app talks to: its API under "/api/" (every ApiServer call, plus the GET
 * "data/accountSocial/unBind"), the WeChat web API under "/sns/" (WeChatApi), uploaded and seed
 * files under "/files/", the update APK under "/download/" and the Getui BI upload at "/bi/upload". State comes from the seed and changes with the calls.
 */
public final class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String APK_NAME = "esubao-update.apk";

    /** One request as it arrived: method, path, all parameters (query, form, multipart fields, JSON body fields). */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Recorded(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An SMS the server "sent". */
    public static final class Sms {
        public final String phone;
        public final String code;

        Sms(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    /** A parsed request. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String param(String name) {
            return params.get(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** A refused call: answered as {code, message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // error codes (0 = success)
    static final int ERR_QUIT = 1000;
    static final int ERR_TOKEN = 1001;
    static final int ERR_PARAM = 1002;
    static final int ERR_CODE = 1003;
    static final int ERR_PHONE = 1004;
    static final int ERR_NOT_FOUND = 1005;
    static final int ERR_DENIED = 1006;
    static final int ERR_TEL_USED = 1121;

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    final Path filesDir;
    private final Path downloadDir;
    private final Path rootDir;
    private final AccountApi accountApi;
    private final CircleApi circleApi;
    private final NewsApi newsApi;
    private final WeChatApi weChatApi;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Sms> smsLog = Collections.synchronizedList(new ArrayList<>());
    private final List<String> biUploads = Collections.synchronizedList(new ArrayList<>());
    private int uploadCount;

    private BackendServer(int port) throws IOException {
        store = Store.load("/backend/seed.json");
        rootDir = Files.createTempDirectory("backend-stand-in");
        filesDir = Files.createDirectories(rootDir.resolve("files"));
        downloadDir = Files.createDirectories(rootDir.resolve("download"));
        makeSeedImages();
        makeApk();
        accountApi = new AccountApi(this);
        circleApi = new CircleApi(this);
        newsApi = new NewsApi(this);
        weChatApi = new WeChatApi(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with the seed's state. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** "http://127.0.0.1:<port>", the app's Const.Url.BASE ("SERVER" preference). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> walk = Files.walk(rootDir)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // temp files only
        }
    }

    /** Every request so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest request to the path (e.g. "/api/login/phoneLogin"), or null. */
    public Recorded lastRequest(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) return requests.get(i);
            }
        }
        return null;
    }

    /** Every SMS "sent" so far (also printed as "[sms] <phone> <code>"). */
    public List<Sms> smsLog() {
        synchronized (smsLog) {
            return new ArrayList<>(smsLog);
        }
    }

    void recordSms(String phone, String code) {
        smsLog.add(new Sms(phone, code));
    }

    /** The last code sent to the number, or null. */
    public String lastSmsCode(String phone) {
        synchronized (smsLog) {
            for (int i = smsLog.size() - 1; i >= 0; i--) {
                if (smsLog.get(i).phone.equals(phone)) return smsLog.get(i).code;
            }
        }
        return null;
    }

    /** A WeChat login code for the seed's WeChat user with this unionid, as the WeChat app hands it to the phone. */
    public String issueWeChatCode(String unionid) {
        synchronized (store) {
            return weChatApi.issueCode(unionid);
        }
    }

    /** A DingTalk auth code for the seed's DingTalk user with this unionid, as the DingTalk app hands it to the phone. */
    public String issueDingTalkCode(String dingTalkUnionid) {
        synchronized (store) {
            return accountApi.issueDingTalkCode(dingTalkUnionid);
        }
    }

    /** A login token for the account, as a login would issue it (for runs that start logged in). */
    public String issueToken(int accountId) {
        synchronized (store) {
            if (store.user(accountId) == null) {
                throw new IllegalArgumentException("no account " + accountId);
            }
            return store.newToken(accountId);
        }
    }

    /** Moves the server's clock forward, e.g. past the five minutes an SMS code is valid. */
    public void advanceClock(Duration by) {
        synchronized (store) {
            store.clockShift = store.clockShift.plus(by);
        }
    }

    /** Sends the account count new (unread) messages, as circle notices reach it. */
    public void sendMessages(int accountId, int count) {
        synchronized (store) {
            for (int i = 0; i < count; i++) {
                Store.Message m = new Store.Message();
                m.accId = accountId;
                store.seed.messages.add(m);
            }
        }
    }

    /** The update APK's download URL. */
    public String apkUrl() {
        return baseUrl() + "/download/" + APK_NAME;
    }

    /** Bodies posted to /bi/upload. */
    public List<String> biUploads() {
        synchronized (biUploads) {
            return new ArrayList<>(biUploads);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = read(ex);
            Map<String, String> recorded = new LinkedHashMap<>(req.params);
            for (Map.Entry<String, Upload> f : req.files.entrySet()) {
                recorded.put(f.getKey(), f.getValue().filename);
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            boolean textBody = ct != null && (ct.contains("json") || ct.startsWith("text/"));
            requests.add(new Recorded(req.method, req.path, recorded, textBody ? req.text() : null));
            route(ex, req);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("500 " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Req req) throws IOException {
        String path = req.path;
        if (path.startsWith("/api/")) {
            JsonElement reply;
            synchronized (store) {
                try {
                    reply = api(path.substring("/api/".length()), req);
                } catch (ApiError e) {
                    reply = fail(e.code, e.getMessage());
                }
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8",
                        GSON.toJson(fail(404, "接口不存在")).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, reply);
            }
        } else if (path.startsWith("/sns/")) {
            JsonElement reply;
            synchronized (store) {
                reply = weChatApi.handle(path, req);
            }
            if (reply == null) send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            else sendJson(ex, reply);
        } else if (path.startsWith("/files/")) {
            serveFile(ex, filesDir, path.substring("/files/".length()));
        } else if (path.startsWith("/download/")) {
            serveFile(ex, downloadDir, path.substring("/download/".length()));
        } else if (path.equals("/bi/upload") && req.method.equals("POST")) {
            biUploads.add(req.text());
            send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement api(String sub, Req req) {
        if (sub.startsWith("ms/v1/data/")) {
            return newsApi.science(sub.substring("ms/v1/data/".length()), req);
        }
        JsonElement reply = accountApi.handle(sub, req);
        if (reply == null) reply = circleApi.handle(sub, req);
        if (reply == null) reply = newsApi.handle(sub, req);
        return reply;
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        try (InputStream in = ex.getRequestBody()) {
            req.body = readAll(in);
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || req.body.length == 0) return req;
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(req.text(), req.params);
        } else if (ct.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (m.find()) parseMultipart(req, m.group(1));
        } else if (ct.contains("json")) {
            JsonElement json = JsonParser.parseString(req.text());
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) req.params.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s; // a stray "%" in an unescaped value
        }
    }

    private static void parseMultipart(Req req, String boundary) {
        byte[] body = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int end = indexOf(body, next, contentStart);
            if (end < 0) break;
            byte[] content = new byte[end - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename != null) req.files.put(name, new Upload(filename, content));
                else req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void serveFile(HttpExchange ex, Path dir, String name) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+") || name.contains("..") || !Files.isRegularFile(dir.resolve(name))) {
            send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "application/octet-stream";
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) type = "image/png";
        else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) type = "image/jpeg";
        else if (lower.endsWith(".gif")) type = "image/gif";
        else if (lower.endsWith(".apk")) type = "application/vnd.android.package-archive";
        send(ex, 200, type, Files.readAllBytes(dir.resolve(name)));
    }

    // ---- files ----

    /** Keeps an uploaded file; returns its path on this server ("/files/<name>"). */
    String storeUpload(String prefix, Upload upload) {
        String ext = "jpg";
        int dot = upload.filename.lastIndexOf('.');
        if (dot >= 0 && upload.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = upload.filename.substring(dot + 1).toLowerCase();
        }
        String name = prefix + "_" + (++uploadCount) + "." + ext;
        try {
            Files.write(filesDir.resolve(name), upload.bytes);
        } catch (IOException e) {
            throw new ApiError(500, "文件保存失败");
        }
        return "/files/" + name;
    }

    /** Draws a small picture for every "files/<name>.png" the seed names, so image loads find something. */
    private void makeSeedImages() throws IOException {
        List<String> names = new ArrayList<>();
        collectFileNames(store.seedTree, names);
        for (String name : names) {
            Path file = filesDir.resolve(name);
            if (!Files.exists(file)) Files.write(file, png(96, 64, name.hashCode()));
        }
    }

    /** A PNG of a coloured field with a white dot, written by hand (no AWT in the test JVM). */
    static byte[] png(int w, int h, int seed) {
        int rgb = ((80 + (seed & 0x7f)) << 16) | ((80 + ((seed >> 8) & 0x7f)) << 8) | (80 + ((seed >> 16) & 0x7f));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2;
                int dy = y - h / 2;
                int c = dx * dx + dy * dy < (h / 4) * (h / 4) ? 0xffffff : rgb;
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static void collectFileNames(JsonElement e, List<String> into) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                collectFileNames(entry.getValue(), into);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collectFileNames(x, into);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            for (String part : e.getAsString().split(",")) {
                Matcher m = Pattern.compile("^/?files/([A-Za-z0-9._-]+\\.png)$").matcher(part.trim());
                if (m.find()) into.add(m.group(1));
            }
        }
    }

    /** The update package: a small zip served under /download/. */
    private void makeApk() throws IOException {
        // The package holds a plain-text manifest and an eight-byte classes.dex and has no
        // signature, so Android cannot install it as it would a real update APK. It only gives the
        // download something to fetch.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(downloadDir.resolve(APK_NAME)))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest package=\"cn.velvirio.esubao\" versionName=\"9.9.9\"/>\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{'d', 'e', 'x', '\n', '0', '3', '5', 0});
            zip.closeEntry();
        }
    }

    // ---- reply helpers ----

    static JsonObject ok(String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** One page: {list, total, size, hasNextPage}. pageNum 0 or pageSize 0 counts only. */
    static <T> JsonObject page(List<T> all, Function<T, JsonElement> item, Req req) {
        int pageNum = intParam(req, "pageNum", 1);
        int pageSize = intParam(req, "pageSize", 10);
        JsonArray list = new JsonArray();
        int total = all.size();
        boolean hasNext = false;
        if (pageNum >= 1 && pageSize > 0) {
            long from = (long) (pageNum - 1) * pageSize;
            for (long i = from; i < total && i < from + pageSize; i++) list.add(item.apply(all.get((int) i)));
            hasNext = (long) pageNum * pageSize < total;
        }
        JsonObject page = new JsonObject();
        page.add("list", list);
        page.addProperty("total", total);
        page.addProperty("size", list.size());
        page.addProperty("hasNextPage", hasNext);
        return page;
    }

    static int intParam(Req req, String name, int def) {
        String v = req.param(name);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_PARAM, "参数" + name + "格式错误");
        }
    }

    static int requiredInt(Req req, String name) {
        String v = req.param(name);
        if (v == null || v.trim().isEmpty()) throw new ApiError(ERR_PARAM, "缺少参数" + name);
        return intParam(req, name, 0);
    }

    static String trimmed(Req req, String name) {
        String v = req.param(name);
        return v == null ? "" : v.trim();
    }

    /** The account the request's token belongs to; refuses the call without one. */
    Store.User requireUser(Req req) {
        String token = req.param("token");
        if (token == null || token.isEmpty() || "null".equals(token) || "undefined".equals(token)) {
            throw new ApiError(ERR_TOKEN, "请先登录");
        }
        Store.User user = store.userByToken(token);
        if (user == null) throw new ApiError(ERR_TOKEN, "登录已失效，请重新登录");
        return user;
    }

    static JsonPrimitive num(Number n) {
        return new JsonPrimitive(n);
    }
}
