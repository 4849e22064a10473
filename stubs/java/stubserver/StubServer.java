/*
 * 替身（stand-in）：一个本机的小服务器，扮演程序用到的全部外部服务器——书籍接口、运营配置、在线参数和推广广告。
 * 每次请求都从数据目录（stubs/data：books.json、config.json、params.json、ads.json）读文件作答，
 * 只绑定 127.0.0.1；useForApp() 把程序的四个服务器地址（app.utils.ServerUrls 的系统属性）指向它。
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final String PACKAGE = "mf.xs.xsgm";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String[] LIST_KEYS = {"_id", "title", "author", "cover"};
    private static final String[] DETAIL_KEYS = {"_id", "title", "author", "cover", "longIntro",
            "majorCate", "wordCount", "score", "scoreCount", "retentionRatio", "latelyFollower", "updated", "tags",
            "isForbidForFreeApp"};

    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** 启动；port 为 0 时用任一空闲端口 */
    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** 收到的每个请求（路径 + 查询串，已解码），按到达顺序 */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** 把程序的四个服务器地址指向这里 */
    public void useForApp() {
        System.setProperty("xsgm.bookApi", baseUrl());
        System.setProperty("xsgm.config", baseUrl() + "/params/" + PACKAGE);
        System.setProperty("xsgm.onlineParams", baseUrl() + "/online/params/" + PACKAGE);
        System.setProperty("xsgm.promotion", baseUrl() + "/ads");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** 一个回答：状态码、类型和内容 */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body.getBytes(UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(query == null ? path : path + "?" + query);
        Reply reply;
        try {
            reply = route(path.substring(1).split("/"), params(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            reply = new Reply(500, TEXT, String.valueOf(e));
        }
        reply = reply != null ? reply : new Reply(404, TEXT, "not found");
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String[] p, Map<String, String> q) throws Exception {
        switch (p[0]) {
            case "book":
                return p.length > 1 ? book(p, q) : null;
            case "chapter":
                return p.length == 3 ? chapter(p[1], p[2]) : null;
            case "params":
                return p.length == 2 && PACKAGE.equals(p[1]) ? new Reply(200, TEXT,
                        Base64.getEncoder().encodeToString(read("config.json").getBytes(UTF_8))) : null;
            case "online":
                JSONObject params = new JSONObject(read("params.json"));
                return p.length == 3 && "params".equals(p[1]) && p[2].equals(params.optString("package"))
                        ? new Reply(200, JSON, params.toString()) : null;
            case "ads":
                JSONArray ads = new JSONObject(read("ads.json")).optJSONArray(String.valueOf(q.get("position")));
                JSONArray out = new JSONArray();
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    out.put(fill(ads.getJSONObject(i)));
                }
                return new Reply(200, JSON, new JSONObject().put("ads", out).toString());
            case "report":
                return new Reply(200, TEXT, "ok");
            case "download":
            case "page":
                boolean app = p[0].equals("download");
                String suffix = app ? ".apk" : ".html";
                JSONObject ad = p.length == 2 && p[1].endsWith(suffix)
                        ? findAd(p[1].substring(0, p[1].length() - suffix.length())) : null;
                return ad == null || (ad.optInt("adType") == 2) != app ? null : app ? new Reply(200, "application/vnd.android.package-archive", "stub apk " + ad.getString("id"))
                        : new Reply(200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>"
                        + ad.optString("adAppName") + "</title></head><body><p>" + ad.optString("adBrief")
                        + "</p></body></html>");
            default:
                return null;
        }
    }

    private Reply book(String[] p, Map<String, String> q) throws Exception {
        JSONArray all = new JSONObject(read("books.json")).getJSONArray("books");
        JSONArray out = new JSONArray();
        String action = p.length == 2 ? p[1] : "";
        if (action.equals("search") || action.equals("author") || action.equals("gender")) {
            String word = String.valueOf(q.get(action.equals("search") ? "query" : action));
            String lower = word.toLowerCase(Locale.ROOT);
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.getJSONObject(i);
                if (action.equals("search") && (b.optString("title").toLowerCase(Locale.ROOT).contains(lower)
                        || b.optString("author").toLowerCase(Locale.ROOT).contains(lower))
                        || action.equals("author") && b.optString("author").equals(word)) {
                    out.put(pick(b, LIST_KEYS));
                } else if (action.equals("gender") && word.equals(b.optString("gender"))) {
                    out.put(latest(pick(b, LIST_KEYS).put("updated", b.optString("updated")), b));
                }
            }
            return books(out);
        }
        if (action.equals("updates")) {
            for (String id : String.valueOf(q.get("id")).split(",")) {
                JSONObject b = find(all, "_id", id);
                if (b != null) {
                    out.put(latest(pick(b, "_id", "updated"), b));
                }
            }
            return books(out);
        }
        JSONObject b = find(all, "_id", p[1]);
        if (b == null || p.length > 3) {
            return null;
        } else if (p.length == 2) {
            return new Reply(200, JSON, latest(pick(b, DETAIL_KEYS), b).toString());
        }
        String part = p[2];
        if (part.equals("comments")) {
            return new Reply(200, JSON, new JSONObject().put("comments", b.getJSONArray("comments")).toString());
        } else if (part.equals("recommend")) {
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i) != b) {
                    out.put(pick(all.getJSONObject(i), LIST_KEYS));
                }
            }
            return books(out);
        } else if (part.equals("chapters")) {
            JSONArray chapters = b.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                out.put(new JSONObject().put("title", chapters.getJSONObject(i).optString("title"))
                        .put("link", b.getString("_id") + "/" + i));
            }
            return new Reply(200, JSON, new JSONObject().put("chapters", out).toString());
        }
        return null;
    }

    private Reply chapter(String id, String n) throws Exception {
        JSONObject b = find(new JSONObject(read("books.json")).getJSONArray("books"), "_id", id);
        JSONArray chapters = b == null ? new JSONArray() : b.getJSONArray("chapters");
        int index = n.matches("\\d{1,6}") ? Integer.parseInt(n) : -1;
        if (index < 0 || index >= chapters.length()) {
            return null;
        }
        return new Reply(200, JSON, pick(chapters.getJSONObject(index), "title", "body").toString());
    }

    /** 广告里的地址都指向本服务器：图片、下载或网页、各个上报 */
    private JSONObject fill(JSONObject ad) throws JSONException {
        String id = ad.getString("id");
        String base = baseUrl();
        String report = base + "/report?ad=" + id + "&event=";
        String img = ad.optString("adImgPath");
        return pick(ad, "adBrief", "adAppName", "adType").put("adImgPath", img.startsWith("/") ? base + img : img)
                .put("downloadUrl", base + (ad.optInt("adType") == 2 ? "/download/" + id + ".apk" : "/page/" + id + ".html"))
                .put("showReport", report + "show")
                .put("clickReport", report + "click")
                .put("downloadStartReport", report + "download_start&time={dev_time}")
                .put("downloadEndReport", report + "download_end")
                .put("appInstallReport", report + "install");
    }

    private JSONObject findAd(String id) throws Exception {
        JSONObject positions = new JSONObject(read("ads.json"));
        for (Iterator<String> keys = positions.keys(); keys.hasNext(); ) {
            JSONArray ads = positions.getJSONArray(keys.next());
            JSONObject ad = find(ads, "id", id);
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** 最新章节由目录得出 */
    private static JSONObject latest(JSONObject o, JSONObject book) throws JSONException {
        JSONArray chapters = book.getJSONArray("chapters");
        String last = chapters.length() == 0 ? "" : chapters.getJSONObject(chapters.length() - 1).optString("title");
        return o.put("lastChapter", last);
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            o.put(key, from.opt(key));
        }
        return o;
    }

    private static Reply books(JSONArray books) throws JSONException {
        return new Reply(200, JSON, new JSONObject().put("books", books).toString());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), UTF_8);
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
