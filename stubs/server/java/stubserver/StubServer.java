package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Replacement of the app's server for tests and the launcher: an HTTP server on 127.0.0.1 and a free
 * port answering POST /app_v2/&lt;name&gt;.php with the JSON the app's callers read. The catalogue is read
 * from the class path (server-data/*.json); members, orders and coupons live in memory while it runs.
 * Lesson audio, PDF and image URLs point at /files/ on this server, which serves small placeholders.
 */
public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Function<Map<String, String>, Object>> handlers = new HashMap<>();
    private final JsonObject versions = load("version.json").getAsJsonObject();
    private final JsonObject terms = load("terms.json").getAsJsonObject();
    private final JsonArray products = load("products.json").getAsJsonArray();
    private final JsonArray courses = load("courses.json").getAsJsonArray();
    private final JsonArray packages = load("packages.json").getAsJsonArray();
    private final JsonArray mp3s = load("mp3.json").getAsJsonArray();
    private final JsonArray subscribes = load("subscribe.json").getAsJsonArray();
    private final JsonArray banners = load("banners.json").getAsJsonArray();
    private final JsonArray notices = load("notices.json").getAsJsonArray();
    private final JsonArray faqs = load("faq.json").getAsJsonArray();

    private final Map<String, JsonObject> members = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> mp3Orders = new ArrayList<>();
    private final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    private int nextId = 1;
    private HttpServer http;

    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    /** The value for the system property ebsfm.baseUrl: the server's root, "http://127.0.0.1:&lt;port&gt;/" (S.getUrl appends "app_v2/&lt;name&gt;.php"). */
    public String baseUrl() {
        return root();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a coupon key that grants the given courses; dates are "yyyy-MM-dd". */
    public synchronized void addCoupon(String cpNum, String name, String startDate, String endDate, String... courseIds) {
        JsonObject c = new JsonObject();
        c.addProperty("cp_num", cpNum);
        c.addProperty("name", name);
        c.addProperty("sDate", startDate);
        c.addProperty("eDate", endDate);
        c.add("courses", GSON.toJsonTree(courseIds));
        coupons.put(cpNum, c);
    }

    /** Sets the version check's answer for a market ("google", "onestore", "samsung"); update "y" asks for a forced update. */
    public synchronized void setVersion(String market, String version, String update) {
        versions.add(market, obj("version", version, "update", update));
    }

    /** A copy of the stored member (userIdx, userId, passwd, userName, join_route, mobile_no, tokenId, regdate), or null. */
    public synchronized JsonObject member(String userId) {
        JsonObject m = members.get(userId);
        return m == null ? null : m.deepCopy();
    }

    public synchronized List<JsonObject> members() {
        return copies(members.values(), m -> true);
    }

    /** Copies of the course, package and subscription orders of a member (the fields the app sent, plus uniqueId and state). */
    public synchronized List<JsonObject> orders(String userId) {
        return copies(orders, o -> str(o, "userId").equals(userId));
    }

    /** Copies of the MP3 orders of a member (order_history_mp3_idx, product_mp3_idx, userid, market, order_flag, order_id). */
    public synchronized List<JsonObject> mp3Orders(String userId) {
        return copies(mp3Orders, o -> str(o, "userid").equals(userId));
    }

    private StubServer() {
        handlers.put("check_version", p -> version("google"));
        handlers.put("check_version_one", p -> version("onestore"));
        handlers.put("check_version_samsung", p -> version("samsung"));
        handlers.put("app_member_login_proc", this::login);
        handlers.put("sns_member_login_proc", this::snsLogin);
        handlers.put("app_member_insert", this::signUp);
        handlers.put("id_find", this::idFind);
        handlers.put("pass_change", this::passChange);
        handlers.put("use_clause", p -> obj("use_clause", str(terms, "use_clause")));
        handlers.put("personal_info", p -> obj("privacy", str(terms, "y".equalsIgnoreCase(p.get("new_flag")) ? "privacy_new" : "privacy")));
        handlers.put("notice_list", p -> notices);
        handlers.put("faq_list", p -> faqs);
        handlers.put("banner_list", this::bannerList);
        handlers.put("fix_product_list_new", this::productList);
        handlers.put("fix_product_info", this::productInfo);
        handlers.put("product_info_find", this::productInfo);
        handlers.put("player_info", this::playerInfo);
        handlers.put("package_product_list", this::packageList);
        handlers.put("package_info", this::packageInfo);
        handlers.put("mp3_info", this::mp3Info);
        handlers.put("mp3_list", this::mp3List);
        handlers.put("mp3_lesson_list", this::mp3LessonList);
        handlers.put("lesson_list", this::lessonList);
        handlers.put("lecture_list", this::lectureList);
        handlers.put("subscribe_price_info_new", this::subscribeInfo);
        handlers.put("search_list", this::searchList);
        handlers.put("today_swink", this::today);
        handlers.put("app_member_order_insert_new", this::orderInsert);
        handlers.put("app_member_order_result", this::orderResult);
        handlers.put("app_member_order_fail", this::orderFail);
        handlers.put("insert_order_mp3", this::mp3OrderInsert);
        handlers.put("change_order_mp3", this::mp3OrderChange);
        handlers.put("app_member_order_list", this::orderList);
        handlers.put("commuter_order_list", this::commuterList);
        handlers.put("inapp_find", this::inappFind);
        handlers.put("app_cp_01_pid", this::couponCheck);
        handlers.put("app_cp_register", this::couponRegister);
        handlers.put("app_cp_mycoupon", this::myCoupons);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/app_v2/") && path.endsWith(".php")) {
                Function<Map<String, String>, Object> h = handlers.get(path.substring(8, path.length() - 4));
                if (h == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                Map<String, String> params = form(ex.getRequestURI().getRawQuery());
                params.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                Object answer;
                synchronized (this) {
                    answer = h.apply(params);
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                String file = path.startsWith("/files/") ? placeholder(path.substring(7).split("/")) : null;
                if (file == null)
                    send(ex, 404, "text/plain", new byte[0]);
                else
                    send(ex, 200, file.endsWith(".png") ? "image/png" : file.endsWith(".pdf") ? "application/pdf" : "audio/mpeg", readAll(resource("files/" + file)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** Which placeholder file answers /files/...: img/&lt;name&gt;.png, pdf/&lt;cid&gt;.pdf, audio/&lt;cid&gt;/&lt;NNNNN&gt;_005.m4a.ncg, mp3/&lt;idx&gt;/&lt;NNNNN&gt;_005.m4a.ncg. */
    private synchronized String placeholder(String[] p) {
        if (p.length == 2 && p[0].equals("img") && p[1].endsWith(".png"))
            return "cover.png";
        if (p.length == 2 && p[0].equals("pdf") && p[1].endsWith(".pdf") && find(courses, "course_id", p[1].substring(0, p[1].length() - 4)) != null)
            return "book.pdf";
        JsonObject owner = p.length != 3 ? null : p[0].equals("audio") ? find(courses, "course_id", p[1]) : p[0].equals("mp3") ? find(mp3s, "product_mp3_idx", p[1]) : null;
        if (owner != null)
            for (JsonElement e : owner.getAsJsonArray(p[0].equals("audio") ? "lessons" : "tracks"))
                if (p[2].equals(ncgName(str(e.getAsJsonObject(), "lesson_no"))) && available(e.getAsJsonObject()))
                    return "lesson.mp3";
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- members ----

    private Object version(String market) {
        return obj("data", versions.get(market));
    }

    private Object login(Map<String, String> p) {
        JsonObject m = members.get(arg(p, "userId"));
        if (m == null || !str(m, "join_route").equals("dong-a") || !str(m, "passwd").equals(arg(p, "passwd")))
            return status("fail", "아이디 또는 비밀번호가 일치하지 않습니다.");
        return user(m);
    }

    private Object snsLogin(Map<String, String> p) {
        for (JsonObject m : members.values())
            if (!arg(p, "tokenId").isEmpty() && str(m, "tokenId").equals(arg(p, "tokenId")))
                return user(m);
        return status("fail", "가입되지 않은 계정입니다.");
    }

    private Object signUp(Map<String, String> p) {
        String route = arg(p, "join_route");
        String secret = arg(p, route.equals("dong-a") ? "passwd" : "tokenId");
        if (!arg(p, "userId").contains("@") || arg(p, "userName").isEmpty() || secret.isEmpty()
                || !(route.equals("dong-a") || route.equals("kakao") || route.equals("facebook")))
            return status("fail", "가입 정보를 확인해주세요.");
        if (members.containsKey(arg(p, "userId")))
            return status("fail", "이미 가입된 이메일입니다.");
        JsonObject m = new JsonObject();
        m.addProperty("userIdx", String.valueOf(nextId++));
        for (String key : new String[]{"userId", "userName", "join_route", "mobile_no", "passwd", "tokenId"})
            m.addProperty(key, arg(p, key));
        m.addProperty("regdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        members.put(arg(p, "userId"), m);
        return status("SUCCESS", "");
    }

    private Object idFind(Map<String, String> p) {
        for (JsonObject m : members.values())
            if (str(m, "userName").equals(arg(p, "userName")) && str(m, "mobile_no").equals(arg(p, "mobile_no")))
                return obj("status", "success", "userId", str(m, "userId"));
        return status("fail", "");
    }

    /** Sets a temporary password (which the real server would mail); a test reads it through member(userId). */
    private Object passChange(Map<String, String> p) {
        JsonObject m = members.get(arg(p, "userId"));
        if (m == null || !str(m, "join_route").equals("dong-a") || !(arg(p, "mobile_no").isEmpty() || arg(p, "mobile_no").equals(str(m, "mobile_no"))))
            return status("fail", "");
        m.addProperty("passwd", String.format("tmp%06d", new Random().nextInt(1000000)));
        return status("success", "");
    }

    private static JsonObject user(JsonObject m) {
        JsonObject u = obj("status", "success");
        for (String key : new String[]{"userIdx", "userId", "userName", "join_route", "mobile_no", "regdate"})
            u.addProperty(key, str(m, key));
        return u;
    }

    // ---- catalogue ----

    private Object bannerList(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : banners) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("image", root() + str(b, "image"));
            b.addProperty("sub_image", root() + str(b, "sub_image"));
            list.add(b);
        }
        return obj("list", list);
    }

    private Object productList(Map<String, String> p) {
        JsonObject answer = new JsonObject();
        answer.add("old", rows(products, e -> str(e, "group").equals("old"), this::productRow));
        answer.add("new", rows(products, e -> str(e, "new").equals("y"), this::productRow));
        answer.add("current", rows(products, e -> str(e, "group").equals("current"), this::productRow));
        return answer;
    }

    private JsonObject productRow(JsonObject pr) {
        return obj("product_id", str(pr, "product_id"), "product_title", str(pr, "product_title"), "main_an_img", root() + str(pr, "image"),
                "category_flag", str(pr, "category_flag"), "mp3_flag", str(pr, "mp3_flag"), "product_ordernum", str(pr, "product_ordernum"));
    }

    private Object productInfo(Map<String, String> p) {
        JsonObject pr = find(products, "product_id", arg(p, "product_id"));
        if (pr == null)
            return status("fail", "상품이 없습니다.");
        JsonObject info = productRow(pr);
        for (String key : new String[]{"lecturer_nm", "send_time", "description", "price_info1", "price_info2"})
            info.addProperty(key, str(pr, key));
        return info;
    }

    /** The cover of a product; the id may also be an MP3 series index. */
    private Object playerInfo(Map<String, String> p) {
        JsonObject series = find(mp3s, "product_mp3_idx", arg(p, "product_id"));
        JsonObject pr = find(products, "product_id", series == null ? arg(p, "product_id") : str(series, "product_id"));
        return pr == null ? status("fail", "상품이 없습니다.") : obj("image", root() + str(pr, "image"));
    }

    private Object packageList(Map<String, String> p) {
        JsonArray list = rows(packages, e -> str(e, "date").startsWith(arg(p, "year") + "-"),
                e -> obj("package_id", str(e, "package_id"), "package_nm", str(e, "package_nm"), "price_info1", str(e, "price_info1"), "date", str(e, "date")));
        return list.size() == 0 ? status("fail", arg(p, "year") + "년 상품이 없습니다.") : list;
    }

    private Object packageInfo(Map<String, String> p) {
        JsonObject pk = find(packages, "package_id", arg(p, "package_id"));
        if (pk == null)
            return status("fail", "패키지가 없습니다.");
        JsonObject view = obj("package_id", str(pk, "package_id"), "package_title", str(pk, "package_nm"), "Date", str(pk, "period"),
                "and_expenses", str(pk, "and_expenses"), "package_desc", str(pk, "package_desc"), "is_book", str(pk, "is_book"));
        view.add("store", pk.get("store"));
        JsonArray list = new JsonArray();
        for (JsonElement id : pk.getAsJsonArray("courses")) {
            JsonObject c = find(courses, "course_id", id.getAsString());
            list.add(obj("course_id", str(c, "course_id"), "product_id", str(c, "product_id"), "course_nm", str(c, "course_nm")));
        }
        JsonObject answer = obj("course_list", list);
        answer.add("package_view", one(view));
        return answer;
    }

    private Object mp3Info(Map<String, String> p) {
        JsonObject pr = find(products, "product_id", arg(p, "product_package_idx"));
        if (pr == null)
            return status("fail", "상품이 없습니다.");
        String price = "0", date = "";
        for (JsonElement e : mp3s)
            if (str(e.getAsJsonObject(), "product_id").equals(str(pr, "product_id")) && str(e.getAsJsonObject(), "date").compareTo(date) > 0) {
                date = str(e.getAsJsonObject(), "date");
                price = str(e.getAsJsonObject(), "android_mp3_price");
            }
        return obj("title", str(pr, "product_title"), "lecturer_nm", str(pr, "lecturer_nm"), "android_mp3_price", price,
                "main_an_img", root() + str(pr, "image"), "send_time", str(pr, "send_time"), "content", str(pr, "description"));
    }

    private Object mp3List(Map<String, String> p) {
        return obj("list", rows(mp3s, e -> str(e, "product_id").equals(arg(p, "product_package_idx")) && str(e, "date").startsWith(arg(p, "info_year") + "-"), e -> {
            boolean bought = false;
            for (JsonObject o : mp3Orders)
                bought |= str(o, "product_mp3_idx").equals(str(e, "product_mp3_idx")) && str(o, "userid").equals(arg(p, "userid"))
                        && (str(o, "order_flag").equals("y") || str(o, "order_flag").equals("r"));
            JsonObject store = e.getAsJsonObject("store");
            return obj("product_mp3_idx", str(e, "product_mp3_idx"), "course_mst_idx", str(e, "course_mst_idx"), "course_nm", str(e, "course_nm"),
                    "date", str(e, "date"), "mp3_buy_flag", bought ? "y" : "n", "android_mp3_price", str(e, "android_mp3_price"),
                    "google_id", str(store, "google_id"), "tstore_id", str(store, "skt_id"), "samsung_id", str(store, "samsung_id"));
        }));
    }

    private Object mp3LessonList(Map<String, String> p) {
        JsonObject series = find(mp3s, "product_mp3_idx", arg(p, "product_mp3_idx"));
        if (series == null)
            return obj("list", new JsonArray());
        JsonObject answer = obj("info", obj("download_url", root() + "files/mp3/" + str(series, "product_mp3_idx") + "/",
                "book_path", root() + "files/pdf/" + str(series, "course_mst_idx") + ".pdf"));
        answer.add("list", series.getAsJsonArray("tracks").deepCopy());
        return answer;
    }

    private Object lessonList(Map<String, String> p) {
        JsonObject c = find(courses, "course_id", arg(p, "courseID"));
        JsonObject answer = obj("lecture_list", new JsonArray(), "down_list", new JsonArray());
        if (c == null)
            return answer;
        for (JsonElement e : c.getAsJsonArray("lessons")) {
            JsonObject lesson = e.getAsJsonObject().deepCopy();
            if (!lesson.has("UPDATE_YN"))
                lesson.addProperty("UPDATE_YN", "Y");
            answer.getAsJsonArray("lecture_list").add(lesson);
        }
        answer.getAsJsonArray("down_list").add(obj("DOWNLOAD_URL", root() + "files/audio/" + str(c, "course_id") + "/",
                "BOOK_PATH", root() + "files/pdf/" + str(c, "course_id") + ".pdf", "IS_BOOK", str(c, "is_book")));
        return answer;
    }

    private Object lectureList(Map<String, String> p) {
        return obj("course_list", rows(courses, e -> str(e, "product_id").equals(arg(p, "Product_id")), e -> {
            JsonObject row = obj("Course_id", str(e, "course_id"), "Course_nm", str(e, "course_nm"), "Date", str(e, "date"),
                    "And_expenses", str(e, "and_expenses"), "Course_Desc", str(e, "desc"), "Is_pdf", str(e, "is_book").toLowerCase());
            JsonObject store = e.getAsJsonObject("store");
            row.add("Store", obj("googleID", str(store, "google_id"), "sktID", str(store, "skt_id"), "samsungID", str(store, "samsung_id")));
            return row;
        }));
    }

    private Object subscribeInfo(Map<String, String> p) {
        return rows(subscribes, e -> arg(p, "product_id").equals("all") || str(e, "product_id").equals(arg(p, "product_id")), e -> obj("item", e.deepCopy()));
    }

    /** type best: recommended packages and courses; package: packages only; all: both. Filtered by year and word. */
    private Object searchList(Map<String, String> p) {
        String type = arg(p, "type"), year = arg(p, "year") + "-", word = arg(p, "word");
        JsonArray packs = rows(packages, e -> (type.equals("all") || type.equals("package") || type.equals("best") && str(e, "best").equals("y"))
                        && str(e, "date").startsWith(year) && str(e, "package_nm").contains(word),
                e -> obj("Package_id", str(e, "package_id"), "Package_nm", str(e, "package_nm"), "regdate", str(e, "date")));
        JsonArray list = rows(courses, e -> (type.equals("all") || type.equals("best") && str(e, "best").equals("y"))
                        && str(e, "date").startsWith(year) && str(e, "course_nm").contains(word), e -> {
            JsonObject store = e.getAsJsonObject("store");
            return obj("Product_id", str(e, "product_id"), "Course_nm", str(e, "course_nm"),
                    "And_img", root() + str(find(products, "product_id", str(e, "product_id")), "image"), "regdate", str(e, "date"),
                    "Course_id", str(e, "course_id"), "GM_ID", str(store, "google_id"), "TS_ID", str(store, "skt_id"),
                    "SS_ID", str(store, "samsung_id"), "IS_BOOK", str(e, "is_book"));
        });
        return packs.size() + list.size() == 0 ? new JsonObject() : obj("PackageList", packs, "CourseList", list);
    }

    /** The available lessons of the latest broadcast day up to today. */
    private Object today(Map<String, String> p) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), day = "";
        for (JsonElement c : courses)
            for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lessons")) {
                String d = str(l.getAsJsonObject(), "lesson_date");
                if (d.compareTo(today) <= 0 && d.compareTo(day) > 0 && available(l.getAsJsonObject()))
                    day = d;
            }
        JsonArray list = new JsonArray();
        for (JsonElement c : courses)
            for (JsonElement l : c.getAsJsonObject().getAsJsonArray("lessons"))
                if (str(l.getAsJsonObject(), "lesson_date").equals(day) && available(l.getAsJsonObject()))
                    list.add(obj("Course_id", str(c.getAsJsonObject(), "course_id"), "Lesson_no", str(l.getAsJsonObject(), "lesson_no")));
        return list.size() == 0 ? status("fail", "") : obj("status", "success", "LessonList", list);
    }

    // ---- orders ----

    private Object orderInsert(Map<String, String> p) {
        if (!members.containsKey(arg(p, "userId")))
            return status("fail", "회원 정보가 없습니다.");
        JsonObject o = order(p, "ready");
        orders.add(o);
        return obj("status", "success", "uniqueId", str(o, "uniqueId"));
    }

    /** Marks the pre-registered order paid, or records a paid order when uniqueId is unknown. */
    private Object orderResult(Map<String, String> p) {
        if (!members.containsKey(arg(p, "userId")))
            return status("fail", "회원 정보가 없습니다.");
        JsonObject o = findOrder(p);
        if (o == null)
            orders.add(order(p, "paid"));
        else {
            p.forEach(o::addProperty);
            o.addProperty("state", "paid");
        }
        return status("success", "");
    }

    private Object orderFail(Map<String, String> p) {
        JsonObject o = findOrder(p);
        if (o == null)
            return status("fail", "주문이 없습니다.");
        o.addProperty("state", arg(p, "status_flag").equals("R") ? "restored" : "cancelled");
        return status("success", "");
    }

    private JsonObject findOrder(Map<String, String> p) {
        for (JsonObject o : orders)
            if (str(o, "uniqueId").equals(arg(p, "uniqueId")) && str(o, "userId").equals(arg(p, "userId")))
                return o;
        return null;
    }

    private JsonObject order(Map<String, String> p, String state) {
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        o.addProperty("uniqueId", String.valueOf(nextId++));
        o.addProperty("state", state);
        o.addProperty("regdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return o;
    }

    private Object mp3OrderInsert(Map<String, String> p) {
        if (!members.containsKey(arg(p, "userid")) || find(mp3s, "product_mp3_idx", arg(p, "product_mp3_idx")) == null)
            return status("fail", "주문할 수 없습니다.");
        JsonObject o = obj("order_history_mp3_idx", String.valueOf(nextId++), "product_mp3_idx", arg(p, "product_mp3_idx"),
                "userid", arg(p, "userid"), "market", arg(p, "market"), "order_flag", "n", "order_id", "");
        mp3Orders.add(o);
        return obj("order_history_mp3_idx", str(o, "order_history_mp3_idx"), "status", "success");
    }

    private Object mp3OrderChange(Map<String, String> p) {
        for (JsonObject o : mp3Orders)
            if (str(o, "order_history_mp3_idx").equals(arg(p, "order_history_mp3_idx")) && str(o, "userid").equals(arg(p, "userid"))) {
                o.addProperty("order_flag", arg(p, "order_flag").toLowerCase());
                o.addProperty("order_id", arg(p, "order_id"));
                return status("success", "");
            }
        return status("fail", "주문이 없습니다.");
    }

    private Object orderList(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonObject o : orders)
            if (str(o, "userId").equals(arg(p, "userId")) && str(o, "state").equals("paid"))
                list.add(obj("commuterYN", str(o, "commuter_YN"), "course_id", str(o, "course_id"), "product_id", str(o, "product_id"),
                        "product_name", str(o, "product_name"), "is_book", str(o, "is_book"), "market_id", str(o, "market_id")));
        return list;
    }

    /** Paid subscriptions: from lecture_start_date ("yyyy-M[M][-dd]") for commuter_range months, one course_list entry a month. */
    private Object commuterList(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonObject o : orders) {
            if (!str(o, "userId").equals(arg(p, "userId")) || !str(o, "state").equals("paid") || !str(o, "commuter_YN").equalsIgnoreCase("Y"))
                continue;
            String[] start = str(o, "lecture_start_date").split("-");
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Integer.parseInt(start[0]), Integer.parseInt(start[1]) - 1, 1);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), month = new SimpleDateFormat("yyyy-MM");
            String startDate = day.format(cal.getTime());
            JsonArray months = new JsonArray();
            for (int j = 0; j < Integer.parseInt(str(o, "commuter_range")); j++, cal.add(Calendar.MONTH, 1)) {
                String m = month.format(cal.getTime());
                JsonObject c = null;
                for (JsonElement e : courses)
                    if (str(e.getAsJsonObject(), "product_id").equals(str(o, "product_id")) && str(e.getAsJsonObject(), "date").startsWith(m))
                        c = e.getAsJsonObject();
                months.add(obj("course_id", c == null ? "" : str(c, "course_id"), "show", c == null ? "n" : "y"));
            }
            cal.add(Calendar.DAY_OF_MONTH, -1);
            JsonObject row = obj("Product_id", str(o, "product_id"), "productName", str(o, "product_name"), "commuter_startdate", startDate,
                    "commuter_enddate", day.format(cal.getTime()), "is_book", str(o, "is_book"));
            row.add("course_list", months);
            list.add(row);
        }
        return list.size() == 0 ? status("fail", "정기권이 없습니다.") : obj("status", "success", "list", list);
    }

    /** Courses sold under a store SKU (a course's own SKU, or a package's). StoreKind GM, TS or SS. */
    private Object inappFind(Map<String, String> p) {
        String key = arg(p, "StoreKind").equals("GM") ? "google_id" : arg(p, "StoreKind").equals("TS") ? "skt_id" : "samsung_id";
        List<String> ids = new ArrayList<>();
        for (JsonElement e : courses)
            if (str(e.getAsJsonObject().getAsJsonObject("store"), key).equals(arg(p, "StoreID")))
                ids.add(str(e.getAsJsonObject(), "course_id"));
        for (JsonElement e : packages)
            if (str(e.getAsJsonObject().getAsJsonObject("store"), key).equals(arg(p, "StoreID")))
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("courses"))
                    ids.add(id.getAsString());
        if (ids.isEmpty())
            return status("fail", "상품이 없습니다.");
        return obj("course_view", rows(courses, e -> ids.contains(str(e, "course_id")), e -> obj("Product_id", str(e, "product_id"),
                "Course_id", str(e, "course_id"), "Product_name", str(e, "course_nm"), "Is_book", str(e, "is_book"), "Date", str(e, "date").substring(0, 7))));
    }

    // ---- coupons ----

    private String couponError(JsonObject c) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (c == null)
            return "유효하지 않은 쿠폰 번호입니다.";
        if (c.has("userId"))
            return "이미 등록된 쿠폰입니다.";
        if (today.compareTo(str(c, "sDate")) < 0 || today.compareTo(str(c, "eDate")) > 0)
            return "사용 기간이 아닌 쿠폰입니다.";
        return null;
    }

    private Object couponCheck(Map<String, String> p) {
        JsonObject c = coupons.get(arg(p, "cp_num"));
        String error = couponError(c);
        if (error != null)
            return obj("Error_Code", "9999", "Error_msg", error);
        JsonObject answer = obj("Error_Code", "0000", "cp_info", obj("Cp_name", str(c, "name"), "CP_sDate", str(c, "sDate"), "Cp_eDate", str(c, "eDate")));
        answer.add("course_list", rows(courses, e -> c.getAsJsonArray("courses").contains(e.get("course_id")), e -> obj("nm", str(e, "course_nm"))));
        return answer;
    }

    private Object couponRegister(Map<String, String> p) {
        JsonObject c = coupons.get(arg(p, "cp_num"));
        String error = members.containsKey(arg(p, "userId")) ? couponError(c) : "회원 정보가 없습니다.";
        if (error != null)
            return obj("Error_code", "9999", "Error_msg", error);
        c.addProperty("userId", arg(p, "userId"));
        c.addProperty("reg_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return obj("Error_code", "0000", "course_list", rows(courses, e -> c.getAsJsonArray("courses").contains(e.get("course_id")),
                e -> obj("pid", str(e, "product_id"), "cid", str(e, "course_id"), "nm", str(e, "course_nm"), "date", str(e, "date").substring(0, 7), "is_book", str(e, "is_book"))));
    }

    private Object myCoupons(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonObject c : coupons.values())
            if (str(c, "userId").equals(arg(p, "userId")) && !arg(p, "userId").isEmpty())
                list.add(obj("coupon_name", str(c, "name"), "reg_date", str(c, "reg_date"), "coupon_no", str(c, "cp_num")));
        return list;
    }

    // ---- helpers ----

    /** S.getNCGFilePath: lesson numbers shorter than five digits are zero-padded. */
    private static String ncgName(String lessonNo) {
        return "00000".substring(Math.min(5, lessonNo.length())) + lessonNo + "_005.m4a.ncg";
    }

    /** A lesson or track is available unless its UPDATE_YN / update_yn is "n". */
    private static boolean available(JsonObject lesson) {
        return !str(lesson, "UPDATE_YN").equalsIgnoreCase("n") && !str(lesson, "update_yn").equalsIgnoreCase("n");
    }

    private static JsonArray rows(JsonArray from, Predicate<JsonObject> keep, Function<JsonObject, JsonElement> row) {
        JsonArray list = new JsonArray();
        for (JsonElement e : from)
            if (keep.test(e.getAsJsonObject()))
                list.add(row.apply(e.getAsJsonObject()));
        return list;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> from, Predicate<JsonObject> keep) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : from)
            if (keep.test(o))
                list.add(o.deepCopy());
        return list;
    }

    private static JsonObject find(JsonArray from, String key, String value) {
        for (JsonElement e : from)
            if (str(e.getAsJsonObject(), key).equals(value))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** An object from key, value pairs; values are strings or JSON elements. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject status(String status, String msg) {
        return obj("status", status, "msg", msg);
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String arg(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static InputStream resource(String name) {
        InputStream in = StubServer.class.getResourceAsStream("/server-data/" + name);
        if (in == null)
            throw new IllegalStateException("missing server-data/" + name);
        return in;
    }

    private static JsonElement load(String name) {
        try (InputStreamReader reader = new InputStreamReader(resource(name), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonElement.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toByteArray();
        }
    }
}
