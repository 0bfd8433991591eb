package picserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local stand-in for the picture app's server, for tests and manual runs. It listens on
 * 127.0.0.1 only, answers every endpoint the app calls, serves the pictures of
 * stubs/server/data/pictures.json as generated PNGs, and keeps what the app uploads in memory.
 *
 * Start: {@code java picserver.PicServer <port> [data file] [config file]}, or
 * {@code PicServer.start(port)} from code (port 0 = a free port; see {@link #getPort()}).
 *
 * Paths (base = http://127.0.0.1:port):
 * <pre>
 * JSON POST, answered as {"meta":{"code":200,"server_time":ms},"data":{...}}:
 *   /v1/account/{signin,verify,signout}
 *   /v1/pic/{favorite,search}/{update,query}          (user.pic)
 *   /folder/{query,create,update,delete}               (pics.folder)
 *   /folder/{thumbup,query/others,favorite/query,searchword,searchword/brief}
 *   /picture/{briefs,favorite/users,favorite/folders,invalid/standard,invalid/thumbnail}
 *   /v1/recommend/picture/{favorite,search,thumb}/update
 *   /v1/report/{picture,searchword,user,folder}
 *   /v1/user/feedback
 *   /v1/iap/rewards/{query,orderinfo}
 *   /v1/comment/{query,add,thumbup,delete,report}, /v1/comment/response/{query,add,sub/add,delete,report}
 *   /v1/user/{follow,unfollow,following,followers}
 *   /v1/game/list             (the game centre's games, from the data file's "games")
 *   /v1/pics/query            (search; the body may be AES encrypted, Content-Encoding: estone-encrypt-hex;
 *                              an encrypted request is answered gzip-encrypt, header estone-api-encoding)
 * GET:
 *   /recommend/{picset/N, search-day/N, categories_2/CAT/N, pictures/CAT/N, TAG/N}   (plain JSON)
 *   /images/ID.png, ID_m.png, ID_t.png     /pages/ID.html, /pages/app.html     /config/...
 *   /app/pics/user_agreement.html, /app/pics/privacy_policy.html   (the policy pages)
 *   /download/app.apk         (the manual upgrade's download, for a test's upgrade.url)
 * </pre>
 */
public class PicServer {
    private static final String DEFAULT_DATA = "stubs/server/data/pictures.json";
    private static final String DEFAULT_CONFIG = "src/main/assets/config.yml";

    private final HttpServer http;
    private final ExecutorService executor;
    private final DataSet data;
    private final Api api;
    private final List<String> encryptKeys = new ArrayList<>();
    private String encryptVector = "";
    /** The key that decrypted the last encrypted body; its response is encrypted with it too. */
    private String lastDecryptKey;
    private String remoteConfig = "{}";
    private long remoteConfigTime = System.currentTimeMillis() / 1000 * 1000;
    private int notModifiedCount;
    private final Map<String, String> appPackageHeaders = new HashMap<>();

    private PicServer(int port, Path dataFile, Path configFile) throws IOException {
        data = DataSet.load(dataFile);
        api = new Api(data);
        readEncryptConfig(configFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "picserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data set and config of the project directory. */
    public static PicServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_DATA), Paths.get(DEFAULT_CONFIG));
    }

    /** configFile: the app's config.yml (JSON), read for server-api.encrypt.*; may be missing. */
    public static PicServer start(int port, Path dataFile, Path configFile) throws IOException {
        return new PicServer(port, dataFile, configFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        PicServer server = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA),
                Paths.get(args.length > 2 ? args[2] : DEFAULT_CONFIG));
        System.out.println("picserver listening on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for server-api.default and the other server-api.* keys. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * For tests only: records a payment of amount for an account id or a device id, which
     * iap.rewards.query and the sign-in/verify agent "adfi" then report (aa for the account, da
     * for the device). The server itself never takes a payment.
     */
    public synchronized void setPaid(String accountOrDevice, int amount) {
        api.setPaid(accountOrDevice, amount);
    }

    /**
     * For tests only: a public folder named name, owned by an account named nickname, holding the
     * pictures of the given ids (see stubs/server/data/pictures.json). Returns the folder id.
     */
    public synchronized String addPublicFolder(String nickname, String name, String... pictureIds) {
        return api.addPublicFolder(getBaseUrl(), nickname, name, pictureIds);
    }

    /** The body served at /config/... (the remote config); "{}" until set. */
    public synchronized void setRemoteConfig(String json) {
        remoteConfig = json;
        remoteConfigTime = Math.max(remoteConfigTime + 1000, System.currentTimeMillis() / 1000 * 1000);
    }

    /** For tests: how many /config/ requests were answered 304 (their If-Modified-Since matched). */
    public synchronized int getNotModifiedCount() {
        return notModifiedCount;
    }

    /** For tests: the Estone-App-Package header of the last JSON request to path (null if none). */
    public synchronized String getAppPackageHeader(String path) {
        return appPackageHeaders.get(path);
    }

    /**
     * The AES key the app encrypts search bodies with, when it is not the one derived from the
     * config (see readEncryptConfig). Tried first.
     */
    public synchronized void setEncryptKey(String key) {
        encryptKeys.add(0, key);
    }

    /** Copies of what the app sent to /v1/report/*, /picture/invalid/* and comment reports. */
    public synchronized List<JsonObject> getReports() {
        return new ArrayList<>(api.reports);
    }

    /** Copies of the /v1/user/feedback bodies. */
    public synchronized List<JsonObject> getFeedback() {
        return new ArrayList<>(api.feedback);
    }

    /** Copies of the /v1/recommend/picture/{favorite,search,thumb}/update bodies. */
    public synchronized List<JsonObject> getRecommendEvents() {
        return new ArrayList<>(api.events);
    }

    /**
     * server-api.encrypt.{key,vector,version} from the app's config. The client's AES key is
     * ESJniSign.getSign(key, version); when that class is on the classpath (tests), the server
     * derives the key the same way, and it also tries the plain key.
     */
    private void readEncryptConfig(Path configFile) throws IOException {
        String key = "";
        int version = 0;
        if (configFile != null && Files.exists(configFile)) {
            JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject encrypt = Api.obj(Api.obj(config, "server-api"), "encrypt");
            if (encrypt != null) {
                key = Api.str(encrypt, "key");
                encryptVector = Api.str(encrypt, "vector");
                version = (int) Api.lng(encrypt, "version", 0);
            }
        }
        try {
            Class<?> sign = Class.forName("com.obvito.lib.utils.ESJniSign");
            Method getSign = sign.getMethod("getSign", String.class, int.class);
            Object derived = getSign.invoke(null, key, version);
            if (derived != null) {
                encryptKeys.add(derived.toString());
            }
        } catch (Throwable e) {
            // Not on the classpath, or it needs Android: only the plain key is tried.
        }
        encryptKeys.add(key);
    }

    /** AESUtils.cbc_decrypt: AES/CBC/PKCS7 (= PKCS5 for AES), key padded with '0' or cut to 32 chars. */
    private String decrypt(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (String key : encryptKeys) {
            StringBuilder k = new StringBuilder(key);
            while (k.length() < 32) {
                k.append('0');
            }
            k.setLength(32);
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.toString().getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(encryptVector.getBytes(StandardCharsets.UTF_8)));
                String text = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
                JsonParser.parseString(text).getAsJsonObject();
                lastDecryptKey = k.toString();
                return text;
            } catch (Exception e) {
                // wrong key: try the next one
            }
        }
        return null;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")) {
                handleGet(ex, path, base);
            } else {
                handlePost(ex, path, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void handleGet(HttpExchange ex, String path, String base) throws IOException {
        if (path.startsWith("/images/")) {
            byte[] png = data.images.get(path.substring("/images/".length()));
            if (png == null) {
                send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
                send(ex, 200, "image/png", png);
            }
        } else if (path.startsWith("/recommend/")) {
            JsonObject out;
            synchronized (this) {
                out = api.recommend(base, path.substring("/recommend/".length()));
            }
            sendJson(ex, out);
        } else if (path.startsWith("/pages/")) {
            String name = path.substring("/pages/".length()).replace(".html", "");
            String html;
            synchronized (this) {
                html = name.equals("app") ? "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pics</title></head>"
                        + "<body><h1>Pics</h1><p>Picture browsing app.</p></body></html>" : api.sourcePage(base, name);
            }
            if (html == null) {
                send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/app/pics/user_agreement.html") || path.equals("/app/pics/privacy_policy.html")) {
            // The pages UserAgreementActivity opens (server-api.default + /app/pics/<name>.html).
            String title = path.contains("user_agreement") ? "User Agreement" : "Privacy Policy";
            String text = path.contains("user_agreement")
                    ? "Use the pictures for personal purposes only. Pictures belong to their owners."
                    : "This app collects only the data it needs to show pictures, keep your favorites and sign you in.";
            send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/config/")) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String body;
            String lastModified;
            synchronized (this) {
                body = remoteConfig;
                lastModified = format.format(new Date(remoteConfigTime));
            }
            ex.getResponseHeaders().set("Last-Modified", lastModified);
            if (lastModified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"))) {
                synchronized (this) {
                    notModifiedCount++;
                }
                ex.sendResponseHeaders(304, -1);
            } else {
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/download/app.apk")) {
            // Not an installable APK: a zip header and 64 KB of zeros, enough for a few progress steps.
            byte[] apk = new byte[64 * 1024];
            apk[0] = 'P';
            apk[1] = 'K';
            apk[2] = 3;
            apk[3] = 4;
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else if (path.equals("/")) {
            JsonObject info = new JsonObject();
            info.addProperty("name", "picserver");
            info.addProperty("pictures", data.pictures.size());
            sendJson(ex, envelope(200, info, null));
        } else {
            // A GET to a JSON endpoint (ESServerConnection puts the body in "?data=").
            handlePost(ex, path, base);
        }
    }

    private void handlePost(HttpExchange ex, String path, String base) throws IOException {
        synchronized (this) {
            appPackageHeaders.put(path, ex.getRequestHeaders().getFirst("Estone-App-Package"));
        }
        String text = readBody(ex);
        if (text.isEmpty() && ex.getRequestURI().getRawQuery() != null) {
            text = ex.getRequestURI().getRawQuery();
        }
        if (text.startsWith("data=")) {
            text = URLDecoder.decode(text.substring(5), "UTF-8");
        }
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        String responseKey = null;
        if (encoding != null && encoding.startsWith("estone-encrypt")) {
            synchronized (this) {
                text = decrypt(text.trim());
                responseKey = lastDecryptKey;
            }
            if (text == null) {
                sendJson(ex, envelope(400, null, error("DecryptError", "body could not be decrypted")));
                return;
            }
        }
        JsonObject req;
        try {
            JsonElement e = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            req = e.getAsJsonObject();
        } catch (RuntimeException e) {
            sendJson(ex, envelope(400, null, error("BadRequest", "body is not a JSON object")));
            return;
        }
        JsonObject out;
        synchronized (this) {
            try {
                JsonObject result = route(path, base, req);
                if (result == null) {
                    send(ex, 404, "application/json; charset=utf-8",
                            envelope(404, null, error("NotFound", "no such endpoint: " + path)).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                out = envelope(200, result, null);
                if (path.equals("/v1/pics/query")) {
                    // SearchImageDataSource reads these two from the top level of the response.
                    out.add("is_data_finished", result.get("is_data_finished"));
                    out.add("related_words", result.get("related_words"));
                }
            } catch (Api.ApiError e) {
                JsonObject meta = error(e.error, e.getMessage());
                if (e.info != null) {
                    meta.add("info", e.info);
                }
                out = envelope(e.code, null, meta);
            }
        }
        if (responseKey != null) {
            // An encrypted request is answered as the client's ESEncodeConnection reads it:
            // gzip, then AES/CBC with the same key and vector, "estone-api-encoding: gzip-encrypt".
            sendEncrypted(ex, out, responseKey);
        } else {
            sendJson(ex, out);
        }
    }

    private void sendEncrypted(HttpExchange ex, JsonObject json, String key) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
            gzip.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] body;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(encryptVector.getBytes(StandardCharsets.UTF_8)));
            body = cipher.doFinal(zipped.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("estone-api-encoding", "gzip-encrypt");
        send(ex, 200, "application/octet-stream", body);
    }

    /** The endpoint for a path, or null when there is none. */
    private JsonObject route(String path, String base, JsonObject req) throws Api.ApiError {
        switch (path) {
            case "/v1/account/signin": return api.signin(req);
            case "/v1/account/verify": return api.verify(req);
            case "/v1/account/signout": return api.signout(req);
            case "/v1/pic/favorite/update": return api.picUpdate("favorite", req);
            case "/v1/pic/search/update": return api.picUpdate("search", req);
            case "/v1/pic/favorite/query": return api.picQuery("favorite", req);
            case "/v1/pic/search/query": return api.picQuery("search", req);
            case "/folder/query": return api.folderQuery(req);
            case "/folder/create": return api.folderCreate(req);
            case "/folder/update": return api.folderUpdate(req);
            case "/folder/delete": return api.folderDelete(req);
            case "/folder/thumbup": return api.folderThumbup(req);
            case "/folder/query/others": return api.otherFolders(req);
            case "/folder/favorite/query": return api.folderFavorites(req);
            case "/folder/searchword": return api.searchwordFolders(req);
            case "/folder/searchword/brief": return api.searchwordBrief(req);
            case "/picture/briefs": return api.pictureBriefs(req);
            case "/picture/favorite/users": return api.pictureUsers(req);
            case "/picture/favorite/folders": return api.pictureFolders(req);
            case "/picture/invalid/standard": return api.invalidPicture("standard", req);
            case "/picture/invalid/thumbnail": return api.invalidPicture("thumbnail", req);
            case "/v1/recommend/picture/favorite/update": return api.favoriteEvent(req);
            case "/v1/recommend/picture/search/update": return api.searchEvent(req);
            case "/v1/recommend/picture/thumb/update": return api.thumbEvent(req);
            case "/v1/report/picture": return api.report("picture", req);
            case "/v1/report/searchword": return api.report("searchword", req);
            case "/v1/report/user": return api.report("user", req);
            case "/v1/report/folder": return api.report("folder", req);
            case "/v1/user/feedback": return api.feedback(req);
            case "/v1/iap/rewards/query": return api.rewardsQuery(req);
            case "/v1/iap/rewards/orderinfo": return api.rewardsOrderInfo(req);
            case "/v1/pics/query": return api.search(base, req);
            case "/v1/comment/query": return api.commentQuery(req);
            case "/v1/comment/add": return api.commentPost(req);
            case "/v1/comment/response/query": return api.commentResponses(req);
            case "/v1/comment/response/add": return api.commentReply(req);
            case "/v1/comment/response/sub/add": return api.commentReply(req);
            case "/v1/comment/thumbup": return api.commentThumbup(req);
            case "/v1/comment/delete": return api.commentDelete(req);
            case "/v1/comment/response/delete": return api.commentDelete(req);
            case "/v1/comment/report": return api.commentReport(req);
            case "/v1/comment/response/report": return api.commentReport(req);
            case "/v1/user/follow": return api.follow(req, true);
            case "/v1/user/unfollow": return api.follow(req, false);
            case "/v1/user/following": return api.followList(req, true);
            case "/v1/user/followers": return api.followList(req, false);
            case "/v1/game/list": return api.gameList(base, req);
            default: return null;
        }
    }

    private static JsonObject error(String error, String msg) {
        JsonObject meta = new JsonObject();
        meta.addProperty("error", error);
        meta.addProperty("msg", msg);
        meta.addProperty("message", msg);
        return meta;
    }

    private static JsonObject envelope(int code, JsonObject data, JsonObject meta) {
        JsonObject m = meta != null ? meta : new JsonObject();
        m.addProperty("code", code);
        m.addProperty("server_time", System.currentTimeMillis());
        JsonObject out = new JsonObject();
        out.add("meta", m);
        if (data != null) {
            out.add("data", data);
        }
        return out;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
