// Stand-in backend for the XLJM app, for tests and the start example (not the real server).
// JDK HttpServer + Gson; state in memory, seeded from /stubserver/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] PAGES = {"privacy", "隐私政策", "agreement", "用户协议", "help", "帮助中心",
            "contact", "联系我们", "icp", "ICP备案信息"};
    private static final int PAGE_SIZE = 10;

    /** A refused request: answered as {"status":400,"message":msg,"data":null}. */
    @SuppressWarnings("serial")
    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject seed;
    private final Map<String, Function<JsonObject, JsonObject>> routes = new HashMap<>();
    private final Map<String, Object[]> fails = new HashMap<>();
    private final Set<String> breaks = new HashSet<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> lastBodies = new HashMap<>();
    private final List<JsonObject> rooms = new ArrayList<>();
    private final byte[] png = png(48, 48, 0x4A90E2), wav = wav();
    private HttpServer http;
    private ExecutorService pool;
    private int port;
    private long nextUserId;
    private Account me;

    /** The current user's account; user/logout drops it and the next call makes a new one. */
    class Account {
        final long id = nextUserId++;
        final long created = System.currentTimeMillis();
        final String nickname = s(seed.getAsJsonObject("user"), "nickname");
        final String inviteCode = "U" + id;
        String inviter;
        int balance = seed.getAsJsonObject("user").get("balance").getAsInt();
        int energy = seed.getAsJsonObject("user").get("energy").getAsInt();
        int qCursor;
        boolean prizeClaimed;
        final List<long[]> answers = new ArrayList<>();          // {questionId, answerId, right 0/1, time}
        final LinkedHashSet<Long> collected = new LinkedHashSet<>();
        final List<JsonObject> goods = new ArrayList<>();
        final LinkedList<JsonObject> withdrawals = new LinkedList<>(); // newest first
        final Map<String, long[]> subsidyTaken = new HashMap<>(); // "y-m" -> {amount, time}
        final List<JsonObject> shareRecords = new ArrayList<>();   // newest first; amount, typeName, t
        final List<JsonObject> orders = new ArrayList<>();
        final Map<String, List<Long>> draws = new HashMap<>();   // liteGameType -> draw times

        Account() {
            int taked = seed.get("goodsTaked").getAsInt(), packaged = seed.get("goodsTakedPackage").getAsInt();
            for (int i = 1; i <= 15; i++) {
                goods.add(obj("id", i, "goodsName", "奖杯" + i, "taked", i <= taked, "goodsCode", "JB" + i,
                        "takedPackage", i <= packaged));
            }
            for (int i = 0; i < 27; i++) {
                shareRecords.add(obj("amount", 5 + i * 37 % 50, "typeName", i % 2 == 0 ? "直推收益" : "分享收益",
                        "t", created - i * 5 * 3600_000L));
            }
            for (int i = 0; i < 8; i++) {
                JsonObject p = rooms.get(i * 3).getAsJsonArray("products").get(0).getAsJsonObject();
                long price = p.get("price").getAsLong();
                orders.add(obj("productName", s(p, "title"), "typeName", i % 2 == 0 ? "直播带货" : "商品橱窗",
                        "flowPoint", "10%", "localSplit", "50%", "productImg", img(),
                        "userIncome", yuan(price / 20), "ygAmount", yuan(price / 10),
                        "paySuccessTime", TIME.format(LocalDateTime.now().minusDays(i).minusHours(i))));
            }
        }

        List<long[]> todayAnswers() {
            List<long[]> r = new ArrayList<>();
            for (long[] a : answers) {
                if (isToday(a[3])) {
                    r.add(a);
                }
            }
            return r;
        }

        int rightCount() {
            int n = 0;
            for (long[] a : answers) {
                n += a[2];
            }
            return n;
        }

        List<Long> todayDraws(String type) {
            List<Long> r = new ArrayList<>();
            for (long t : draws.getOrDefault(type, Collections.emptyList())) {
                if (isToday(t)) {
                    r.add(t);
                }
            }
            return r;
        }
    }

    private StubServer() {
        seed = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        nextUserId = seed.get("firstUserId").getAsLong();
        routes.put("user/info", b -> userInfo(acc()));
        routes.put("user/logout", b -> {
            me = null;
            return new JsonObject();
        });
        routes.put("user/energy", b -> {
            Account a = acc();
            if (a.energy <= 0) {
                throw new Refused("能量不足，请明天再来");
            }
            a.energy--;
            return new JsonObject();
        });
        routes.put("user/config", b -> {
            int ok = 0, bad = 0;
            for (long[] x : acc().todayAnswers()) {
                if (x[2] == 1) {
                    ok++;
                } else {
                    bad++;
                }
            }
            return obj("todaySuccessCount", ok, "todayFailCount", bad, "showad", true);
        });
        routes.put("question/list", b -> questionList(acc()));
        routes.put("question/answer", b -> answer(acc(), b));
        routes.put("question/answerCount", b -> obj("answerCount", acc().rightCount()));
        routes.put("collect/check", b -> obj("hasExist", acc().collected.contains(question(b).get("id").getAsLong())));
        routes.put("collect/toggle", b -> {
            long id = question(b).get("id").getAsLong();
            Set<Long> c = acc().collected;
            if (!c.remove(id)) {
                c.add(id);
            }
            return new JsonObject();
        });
        routes.put("collect/list", b -> collectList(acc()));
        routes.put("jackpot/info", b -> jackpotInfo(acc()));
        routes.put("jackpot/rank", b -> jackpotRank());
        routes.put("withdraw/goods", b -> copyList(acc().goods));
        routes.put("withdraw/takePackage", b -> takePackage(acc(), b));
        routes.put("withdraw/balance", b -> obj("account", acc().balance));
        routes.put("withdraw/notice", b -> obj("msg", s(seed, "notice")));
        routes.put("withdraw/messages", b -> {
            Account a = acc();
            int need = seed.get("withdrawUnits").getAsInt();
            return obj("msga", "累计答题 " + a.answers.size() + " 道，当前余额 " + a.balance + " 积分",
                    "msgb", a.balance >= need ? "余额已满 " + need + " 积分，可以提现" : "还差 " + (need - a.balance) + " 积分可提现",
                    "answerCount", a.answers.size());
        });
        routes.put("withdraw/apply", b -> withdraw(acc(), b));
        routes.put("withdraw/records", b -> copyList(acc().withdrawals));
        routes.put("withdraw/prize", b -> {
            Account a = acc();
            if (a.prizeClaimed) {
                throw new Refused("奖励已领取，不能重复领取");
            }
            a.prizeClaimed = true;
            int amount = seed.get("prizeAmount").getAsInt();
            a.balance += amount;
            return obj("msg", "领取成功，获得 " + amount + " 积分");
        });
        routes.put("feedback", b -> {
            String c = s(b, "content");
            if (c == null || c.trim().isEmpty()) {
                throw new Refused("反馈内容不能为空");
            }
            return new JsonObject();
        });
        routes.put("subsidy/list", b -> subsidyList(acc()));
        routes.put("subsidy/take", b -> subsidyTake(acc(), b));
        routes.put("share/stats", b -> shareStats(acc()));
        routes.put("share/users", b -> {
            JsonArray l = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("shareUsers")) {
                JsonObject u = e.getAsJsonObject();
                l.add(obj("nickname", s(u, "nickname"), "headUrl", img(),
                        "date", TIME.format(LocalDateTime.now().minusDays(u.get("days").getAsInt()))));
            }
            return obj("list", l);
        });
        routes.put("share/bind", b -> bind(acc(), b));
        routes.put("share/records", b -> {
            JsonArray l = new JsonArray();
            for (JsonObject r : page(acc().shareRecords, num(b, "page", 0))) {
                l.add(obj("amount", String.valueOf(r.get("amount").getAsInt()), "typeName", s(r, "typeName"),
                        "incomeTime", TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(r.get("t").getAsLong()), ZoneId.systemDefault()))));
            }
            return obj("list", l);
        });
        routes.put("game/info", b -> gameInfo(acc(), gameType(b)));
        routes.put("game/reward", b -> gameReward(acc(), gameType(b)));
        routes.put("dk/live/list", this::liveList);
        routes.put("dk/live/link", this::liveLink);
        routes.put("dk/order/list", b -> copyList(acc().orders));
        routes.put("event/report", b -> new JsonObject()); // bodies are recorded in api()
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts a server on the port (0 = a free port) and returns it running. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        s.port = s.http.getAddress().getPort();
        s.buildRooms();
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://localhost:" + port + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The next request to path answers {"status":status,"message":message,"data":null} (no message when null). */
    public synchronized void failNext(String path, int status, String message) {
        fails.put(path.replaceFirst("^/+", ""), new Object[]{status, message});
    }

    /** The next request to path answers a malformed body. */
    public synchronized void breakNext(String path) {
        breaks.add(path.replaceFirst("^/+", ""));
    }

    /** Moves the current user's game draws ms into the past, as if that much time had gone by. */
    public synchronized void ageDraws(long ms) {
        for (List<Long> l : acc().draws.values()) {
            l.replaceAll(t -> t - ms);
        }
    }

    /** The body last posted to path, or null. */
    public synchronized JsonObject lastBody(String path) {
        return lastBodies.get(path);
    }

    /** Every body posted to event/report so far, oldest first. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("XLJM stand-in server running at " + s.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("static/")) {
                String name = path.substring(7).replace("_xljm.html", "");
                for (int i = 0; i < PAGES.length; i += 2) {
                    if (PAGES[i].equals(name)) {
                        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + PAGES[i + 1]
                                + "</title></head><body><h1>" + PAGES[i + 1] + "</h1><p>XLJM " + PAGES[i + 1]
                                + "（测试用占位页）。</p></body></html>";
                        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("media/")) {
                if (path.startsWith("media/yp/")) {
                    send(ex, 200, "audio/wav", wav);
                } else {
                    send(ex, 200, "image/png", png);
                }
            } else {
                api(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            JsonElement e = JsonParser.parseString(text);
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        String reply;
        int http = 200;
        synchronized (this) {
            if (path.equals("event/report")) {
                events.add(body);
            }
            lastBodies.put(path, body);
            Object[] f = fails.remove(path);
            Function<JsonObject, JsonObject> h = routes.get(path);
            if (f != null) {
                reply = envelope((Integer) f[0], (String) f[1], null);
            } else if (breaks.remove(path)) {
                reply = "{\"status\":";
            } else if (h == null) {
                http = 404;
                reply = envelope(404, "接口不存在：" + path, null);
            } else {
                try {
                    reply = envelope(200, "", h.apply(body));
                } catch (Refused r) {
                    reply = envelope(400, r.getMessage(), null);
                }
            }
        }
        send(ex, http, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String envelope(int status, String message, JsonObject data) {
        return "{\"status\":" + status + (message == null ? "" : ",\"message\":" + gson.toJson(message))
                + ",\"data\":" + (data == null ? "null" : gson.toJson(data)) + "}";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    // ---------------------------------------------------------------- API

    private Account acc() {
        if (me == null) {
            me = new Account();
        }
        return me;
    }

    private JsonObject userInfo(Account a) {
        int target = seed.getAsJsonObject("user").get("targetCount").getAsInt(), done = a.rightCount();
        return obj("userId", a.id, "nickname", a.nickname, "headImgUrl", img(), "inviteCode", a.inviteCode,
                "qrCodeUrl", img(), "inviteBound", a.inviter != null,
                "commissionTips", s(seed.getAsJsonObject("user"), "commissionTips"), "balance", a.balance,
                "energy", a.energy, "targetCount", target, "targetStatus", done >= target ? 1 : 0, "doneCount", done,
                "prizeEnabled", !a.prizeClaimed,
                "latestVersionCode", seed.getAsJsonObject("user").get("latestVersionCode").getAsInt(),
                "mediaBaseUrl", url() + "media/");
    }

    private JsonObject questionList(Account a) {
        JsonArray qs = seed.getAsJsonArray("questions"), l = new JsonArray();
        for (int k = 0; k < 5; k++) {
            JsonObject q = qs.get((a.qCursor + k) % qs.size()).getAsJsonObject();
            JsonArray answers = new JsonArray();
            JsonArray opts = q.getAsJsonArray("a");
            for (int i = 0; i < opts.size(); i++) {
                answers.add(obj("id", answerId(q, i), "title", opts.get(i).getAsString(),
                        "answerCode", String.valueOf((char) ('A' + i)), "isRight", i == q.get("r").getAsInt() ? "Y" : "N"));
            }
            l.add(obj("id", q.get("id").getAsLong(), "title", s(q, "title"), "imgUrl", s(q, "img"),
                    "showTimeLength", q.has("t") ? q.get("t").getAsInt() : 0, "answers", answers));
        }
        a.qCursor = (a.qCursor + 5) % qs.size();
        return obj("list", l);
    }

    private static long answerId(JsonObject q, int i) {
        return q.get("id").getAsLong() * 10 + i + 1;
    }

    private JsonObject question(JsonObject b) {
        Long id = lng(b, "questionId");
        for (JsonElement e : seed.getAsJsonArray("questions")) {
            if (id != null && e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new Refused("题目不存在");
    }

    private JsonObject answer(Account a, JsonObject b) {
        JsonObject q = question(b);
        Long aid = lng(b, "answerId");
        int n = q.getAsJsonArray("a").size();
        if (aid == null || aid < answerId(q, 0) || aid > answerId(q, n - 1)) {
            throw new Refused("答案不存在");
        }
        boolean right = aid == answerId(q, q.get("r").getAsInt());
        a.answers.add(new long[]{q.get("id").getAsLong(), aid, right ? 1 : 0, System.currentTimeMillis()});
        if (right) {
            a.balance += seed.get("answerReward").getAsInt();
        }
        return obj("balance", a.balance);
    }

    private JsonObject collectList(Account a) {
        JsonArray l = new JsonArray();
        for (long id : a.collected) {
            JsonObject q = question(obj("questionId", id));
            JsonArray answers = new JsonArray(), opts = q.getAsJsonArray("a");
            for (int i = 0; i < opts.size(); i++) {
                answers.add(obj("code", String.valueOf((char) ('A' + i)), "title", opts.get(i).getAsString(),
                        "isRight", i == q.get("r").getAsInt() ? "Y" : "N"));
            }
            l.add(obj("questionId", id, "title", s(q, "title"), "answers", answers));
        }
        return obj("list", l);
    }

    /** jackpotStatus: 1 when today's answers and the invited users both reach their targets, else 0. */
    private JsonObject jackpotInfo(Account a) {
        JsonObject j = seed.getAsJsonObject("jackpot");
        int need = j.get("answerCount").getAsInt(), users = j.get("userCount").getAsInt();
        int day = a.todayAnswers().size(), refs = seed.getAsJsonArray("shareUsers").size();
        return obj("answerCount", need, "userCount", users, "lowLimit", j.get("lowLimit").getAsInt(),
                "amount", j.get("amount").getAsInt() + a.answers.size() * 10, "refUserCount", refs,
                "answerCountDay", day, "jackpotStatus", day >= need && refs >= users ? 1 : 0,
                "amountDay", j.get("amountDay").getAsInt(), "amountType", s(j, "amountType"));
    }

    private JsonObject jackpotRank() {
        JsonArray names = seed.getAsJsonArray("rankNames");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            rows.add(obj("nickname", names.get(i).getAsString(), "a", (i * 7919 % 97 + 3) * 37,
                    "createTime", TIME.format(LocalDateTime.now().minusHours(i * 5L))));
        }
        rows.sort((x, y) -> y.get("a").getAsInt() - x.get("a").getAsInt());
        JsonArray l = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            JsonObject r = rows.get(i);
            l.add(obj("index", String.valueOf(i + 1), "nickname", s(r, "nickname"), "amount", String.valueOf(r.get("a").getAsInt()),
                    "createTime", s(r, "createTime"), "headImgUrl", img()));
        }
        return obj("list", l);
    }

    private JsonObject takePackage(Account a, JsonObject b) {
        Long id = lng(b, "goodsId");
        for (JsonObject g : a.goods) {
            if (id == null || g.get("id").getAsLong() != id) {
                continue;
            }
            if (!g.get("taked").getAsBoolean()) {
                throw new Refused("奖杯尚未开启");
            }
            if (g.get("takedPackage").getAsBoolean()) {
                return obj("takedPackage", true);
            }
            g.addProperty("takedPackage", true);
            a.balance += seed.get("packageReward").getAsInt();
            return obj("takedPackage", false);
        }
        throw new Refused("红包不存在");
    }

    private JsonObject withdraw(Account a, JsonObject b) {
        int units = seed.get("withdrawUnits").getAsInt();
        if (a.balance < units) {
            throw new Refused("余额不足 " + units + " 积分，暂不能提现");
        }
        a.balance -= units;
        a.withdrawals.addFirst(obj("amount", yuan(units / 10), "time", TIME.format(LocalDateTime.now()), "status", "审核中"));
        return obj("amount", a.balance);
    }

    private JsonObject subsidyList(Account a) {
        JsonObject sub = seed.getAsJsonObject("subsidy");
        JsonArray l = new JsonArray();
        int all = 0, day = 0;
        for (long[] t : a.subsidyTaken.values()) {
            all += t[0];
            if (isToday(t[1])) {
                day += t[0];
            }
        }
        for (JsonElement e : sub.getAsJsonArray("rows")) {
            JsonObject r = e.getAsJsonObject();
            YearMonth ym = YearMonth.now().minusMonths(r.get("back").getAsInt());
            l.add(obj("subsidy", s(r, "subsidy"), "target", s(r, "target"), "targetStatus", r.get("ok").getAsBoolean(),
                    "hasTake", a.subsidyTaken.containsKey(ym.toString()) ? 1 : 0, "year", ym.getYear(),
                    "month", ym.getMonthValue(), "amount", String.valueOf(r.get("amount").getAsInt())));
        }
        return obj("list", l, "dayAmount", day, "allAmount", all,
                "rule1", s(sub, "rule1"), "rule2", s(sub, "rule2"), "rule3", s(sub, "rule3"));
    }

    private JsonObject subsidyTake(Account a, JsonObject b) {
        Long y = lng(b, "year"), m = lng(b, "month");
        for (JsonElement e : seed.getAsJsonObject("subsidy").getAsJsonArray("rows")) {
            JsonObject r = e.getAsJsonObject();
            YearMonth ym = YearMonth.now().minusMonths(r.get("back").getAsInt());
            if (y == null || m == null || ym.getYear() != y || ym.getMonthValue() != m) {
                continue;
            }
            if (!r.get("ok").getAsBoolean()) {
                throw new Refused("本月未达到补贴目标");
            }
            if (a.subsidyTaken.containsKey(ym.toString())) {
                throw new Refused("本月补贴已领取");
            }
            int amount = r.get("amount").getAsInt();
            a.subsidyTaken.put(ym.toString(), new long[]{amount, System.currentTimeMillis()});
            a.balance += amount;
            return obj("takeAmount", amount);
        }
        throw new Refused("没有该月的补贴");
    }

    private JsonObject shareStats(Account a) {
        int td = 0, ts = 0, d = 0, sh = 0, todayUsers = 0;
        for (JsonObject r : a.shareRecords) {
            int amt = r.get("amount").getAsInt();
            boolean direct = s(r, "typeName").startsWith("直推"), today = isToday(r.get("t").getAsLong());
            if (direct) {
                d += amt;
                if (today) {
                    td += amt;
                }
            } else {
                sh += amt;
                if (today) {
                    ts += amt;
                }
            }
        }
        JsonArray users = seed.getAsJsonArray("shareUsers");
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("days").getAsInt() == 0) {
                todayUsers++;
            }
        }
        return obj("todayDirectEarn", "" + td, "todayShareEarn", "" + ts, "directEarn", "" + d, "shareEarn", "" + sh,
                "todayShareUser", "" + todayUsers, "allShareUser", "" + users.size());
    }

    private JsonObject bind(Account a, JsonObject b) {
        String code = s(b, "inviteCode");
        code = code == null ? "" : code.trim();
        if (a.inviter != null) {
            throw new Refused("已绑定邀请人，不能重复绑定");
        }
        if (code.equals(a.inviteCode)) {
            throw new Refused("不能绑定自己的邀请码");
        }
        JsonObject codes = seed.getAsJsonObject("inviteCodes");
        if (!codes.has(code)) {
            throw new Refused("邀请码不存在");
        }
        a.inviter = codes.get(code).getAsString();
        return obj("msg", "绑定成功，邀请人：" + a.inviter, "levelInfo", s(seed, "levelInfo"));
    }

    private String gameType(JsonObject b) {
        String t = s(b, "liteGameType");
        if (t == null || t.isEmpty()) {
            throw new Refused("缺少游戏类型");
        }
        return t;
    }

    /** splitTime is the cooldown interval in seconds; the app counts it down from lastTime once todayCount >= 2. */
    private JsonObject gameInfo(Account a, String type) {
        JsonObject g = seed.getAsJsonObject("game");
        int limit = g.get("limit").getAsInt();
        List<Long> today = a.todayDraws(type), all = a.draws.getOrDefault(type, Collections.emptyList());
        return obj("todayCount", today.size(), "isFinish", today.size() >= limit,
                "lastTime", all.isEmpty() ? null : all.get(all.size() - 1), "hasCount", Math.max(0, limit - today.size()),
                "splitTime", g.get("splitTime").getAsInt());
    }

    private JsonObject gameReward(Account a, String type) {
        JsonObject g = seed.getAsJsonObject("game");
        int limit = g.get("limit").getAsInt(), split = g.get("splitTime").getAsInt();
        List<Long> today = a.todayDraws(type);
        long now = System.currentTimeMillis();
        if (today.size() >= limit) {
            throw new Refused("今日次数已用完，请明天再来");
        }
        if (today.size() >= 2 && now - today.get(today.size() - 1) <= split * 1000L - 1000) {
            throw new Refused("请等待倒计时完成");
        }
        JsonArray rewards = g.getAsJsonArray("rewards");
        int reward = rewards.get(today.size() % rewards.size()).getAsInt();
        a.draws.computeIfAbsent(type, k -> new ArrayList<>()).add(now);
        a.balance += reward;
        return new JsonObject();
    }

    /** Live rooms: 30, generated once per server from the seed's names (fixed random seed). */
    private void buildRooms() {
        Random r = new Random(42);
        JsonArray anchors = seed.getAsJsonArray("anchors"), cats = seed.getAsJsonArray("categories"),
                prods = seed.getAsJsonArray("products");
        for (int i = 0; i < 30; i++) {
            int n = anchors.size();
            JsonArray category = new JsonArray(), products = new JsonArray();
            category.add(cats.get(i % cats.size()));
            category.add(cats.get((i + 2) % cats.size()));
            int sales = 0;
            for (int j = 0; j <= i % 3; j++) {
                long price = 990 + r.nextInt(20000);
                int ratio = 1000 + r.nextInt(3000), sold = r.nextInt(200000);
                sales += sold;
                products.add(obj("product_id", (i + 1) * 100L + j + 1, "title", prods.get((i + j) % prods.size()).getAsString(),
                        "price", price, "coupon_price", j == 0 ? 0 : price - 100, "first_cname", cats.get(i % cats.size()).getAsString(),
                        "sales", sold, "cover", img(), "detail_url", url() + "static/help_xljm.html",
                        "cos_ratio", ratio, "cos_fee", (int) (price * ratio / 10000 / 50),
                        "old_fans_cos_ratio", ratio / 2, "old_fans_cos_fee", (int) (price * ratio / 20000 / 50)));
            }
            rooms.add(obj("author_openid", "openid_" + (1001 + i),
                    "author_name", anchors.get(i % n).getAsString() + (i >= n ? String.valueOf(i / n + 1) : ""),
                    "author_pic", img(), "product_category", category, "fans_num", 1000 + r.nextInt(500000),
                    "average_commission_rate", String.valueOf(10 + r.nextInt(40)), "room_id", String.valueOf(7100000000L + i * 7919),
                    "ext", "ext" + (1001 + i), "online_num", String.valueOf(50 + r.nextInt(20000)), "products", products, "_sales", sales));
        }
    }

    /**
     * author_info filters on author_name (contains, case-insensitive); sort_by, all descending:
     * 1 online_num, 2 fans_num, 3 average_commission_rate, 4 sales (sum over the room's products);
     * page from 1, 10 a page; total = filtered count.
     */
    private JsonObject liveList(JsonObject b) {
        String key = s(b, "author_info");
        key = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        int sort = num(b, "sort_by", 1), page = Math.max(1, num(b, "page", 1));
        String field = sort == 2 ? "fans_num" : sort == 3 ? "average_commission_rate" : sort == 4 ? "_sales" : "online_num";
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject room : rooms) {
            if (s(room, "author_name").toLowerCase(Locale.ROOT).contains(key)) {
                hits.add(room);
            }
        }
        hits.sort((x, y) -> Double.compare(y.get(field).getAsDouble(), x.get(field).getAsDouble()));
        JsonArray l = new JsonArray();
        for (JsonObject room : page(hits, page - 1)) {
            JsonObject c = room.deepCopy();
            c.remove("_sales");
            l.add(c);
        }
        return obj("total", hits.size(), "live_infos", l);
    }

    private JsonObject liveLink(JsonObject b) {
        String ext = s(b, "live_ext"), openid = s(b, "author_openid");
        Long pid = lng(b, "product_id");
        for (JsonObject room : rooms) {
            if (!s(room, "ext").equals(ext) || !s(room, "author_openid").equals(openid)) {
                continue;
            }
            String product = "";
            if (pid != null) {
                for (JsonElement p : room.getAsJsonArray("products")) {
                    if (p.getAsJsonObject().get("product_id").getAsLong() == pid) {
                        product = s(p.getAsJsonObject(), "title");
                    }
                }
                if (product.isEmpty()) {
                    throw new Refused("商品不存在");
                }
            }
            String q = "room_id=" + s(room, "room_id") + "&ext=" + ext + (pid != null ? "&product_id=" + pid : "");
            return obj("dy_deeplink", "snssdk1128://live?" + q,
                    "dy_password", "8.9 复制打开抖音，看看【" + s(room, "author_name") + "的直播间】" + product + " #" + ext + (pid != null ? "-" + pid : ""),
                    "dy_zlink", "https://v.douyin.com/" + ext + (pid != null ? "/" + pid : "") + "?openid=" + openid,
                    "dy_qr_code", obj("url", img()));
        }
        throw new Refused("直播间不存在");
    }

    // ---------------------------------------------------------------- helpers

    private String img() {
        return url() + "media/img.png";
    }

    /** {list: copies of the items}. */
    private static JsonObject copyList(List<JsonObject> items) {
        JsonArray l = new JsonArray();
        for (JsonObject o : items) {
            l.add(o.deepCopy());
        }
        return obj("list", l);
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, page) * PAGE_SIZE;
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static boolean isToday(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
    }

    private static String yuan(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Long lng(JsonObject o, String k) {
        try {
            String v = s(o, k);
            return v == null ? null : Long.valueOf(new java.math.BigDecimal(v.trim()).longValueExact());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int num(JsonObject o, String k, int dflt) {
        Long v = lng(o, k);
        return v == null ? dflt : v.intValue();
    }

    /** A JSON object from key/value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** One second of a 440 Hz sine tone: 8 kHz mono 16-bit PCM WAV. */
    private static byte[] wav() {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        }
        return b.array();
    }
}
