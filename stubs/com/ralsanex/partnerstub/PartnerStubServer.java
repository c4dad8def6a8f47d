/*
 * Stand-in for the partner sign-in/billing backend (sign-in, real-name, products, orders, pay,
 * roles, events, ads, heartbeat, activation, init config), written for local runs and tests. A
 * plain JDK HttpServer on 127.0.0.1 that serves every endpoint of PartnerApi under /partner/ from
 * its own in-memory state. Being a billing stand-in, it takes no payment: a new order stays unpaid
 * until something pays it (markPaid(orderId) or POST /stub/markPaid?gameOrderId=...).
 *
 * Start:  java -cp <classes>:<gson.jar> com.ralsanex.partnerstub.PartnerStubServer [port [gameId [gameKey]]]
 *         or system properties partnerstub.port / partnerstub.gameId / partnerstub.gameKey /
 *         partnerstub.wxAppId; defaults 18080, 10001, partnerstub-game-key, wx0000000000stub.
 * Client: SdkConfig.builder("http://127.0.0.1:<port>").gameId(<gameId>).allowHttp(true).
 *         The client needs no key: the gameKey comes down in init (and login), as in production.
 *
 * Protocol as the client reads it: reply {"code":"succ","msg":"ok","data":...}; a failure is HTTP 200
 * with {"code":"fail","msg":<text>,"errorCode":<PARTNER_* code>}. Every request carries ts (server
 * clock, ms, checked within 5 minutes; the Date header lets the client sync) and a one-time nonce,
 * else PARTNER_TS_ERROR / PARTNER_REPLAY. Endpoints the client signs must carry
 * sign = md5hex("k1=v1&k2=v2&...&key=" + gameKey) over every parameter except sign, keys sorted
 * ascending, empty values included (see sign()); a missing or wrong sign is PARTNER_SIGN_ERROR.
 */
package com.ralsanex.partnerstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class PartnerStubServer {

    /** A business failure: answered as code "fail" with errorCode [code] and msg [getMessage]. */
    static final class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static final class Account {
        final String tel, openId, passId;
        String salt, pwHash, realName = "", idCardNo = "";
        int realnameStatus = 0, age = -1;
        long onlineDay = -1, onlineSeconds, lastBeat;
        Account(String tel, String openId, String passId) { this.tel = tel; this.openId = openId; this.passId = passId; }
    }

    static final class Session {
        final String token; final Account acc; long expireAt;
        Session(String token, Account acc, long expireAt) { this.token = token; this.acc = acc; this.expireAt = expireAt; }
    }

    static final class Sms {
        final String tel, code; final long expireAt;
        Sms(String tel, String code, long expireAt) { this.tel = tel; this.code = code; this.expireAt = expireAt; }
    }

    static final class Order {
        String gameOrderId, passOrderId, openId, productId, payType, serverId, roleId, productName, ext;
        int amount, status; long createTime, payTime;
    }

    private static final long TS_WINDOW_MS = 5 * 60_000L;
    private static final long SMS_TTL_MS = 5 * 60_000L;
    private static final Pattern TEL = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5]{1,30}(·[\\u4e00-\\u9fa5]{1,30}){0,10}$|^[A-Za-z]{1,30}([ .'-][A-Za-z]{1,30}){0,10}$");
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String gameId, gameKey, wxAppId;
    private final Map<String, String> initConfig = new LinkedHashMap<>();
    private final Map<String, Function<Map<String, String>, Object>> routes = new HashMap<>();
    private final Set<String> signedRoutes = new HashSet<>();
    private volatile long tokenTtlMs = 7L * 24 * 3600_000L;

    private final Map<String, Account> accounts = new HashMap<>();          // by tel
    private final Map<String, Session> sessions = new HashMap<>();          // by token
    private final Map<String, Sms> smsByToken = new HashMap<>();
    private final Map<String, String> lastSmsCode = new HashMap<>();        // by tel
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> roles = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> eventDict = new LinkedHashMap<>();
    private final Map<String, String> eventsByReportNo = new HashMap<>();
    private final List<Map<String, Object>> adSlots = new ArrayList<>();
    private final Map<String, String> adReportIds = new HashMap<>();        // reportNo -> reportId
    private final Set<String> openedDevices = new HashSet<>();
    private long seq = 1000;

    public PartnerStubServer(int port, String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        this.wxAppId = System.getProperty("partnerstub.wxAppId", "wx0000000000stub");
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------- static API

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("partnerstub.port", "18080"));
        PartnerStubServer s = start(port, args.length > 1 ? args[1] : defaultGameId(), args.length > 2 ? args[2] : defaultGameKey());
        System.out.println("[partnerstub] ready on " + s.baseUrl() + " (gameId=" + s.gameId + ", gameKey=" + s.gameKey + ")");
    }

    /** Starts on [port] (0 = any free port) with the default or system-property game id and key. */
    public static PartnerStubServer start(int port) throws IOException { return start(port, defaultGameId(), defaultGameKey()); }

    public static PartnerStubServer start(int port, String gameId, String gameKey) throws IOException {
        PartnerStubServer s = new PartnerStubServer(port, gameId, gameKey);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }
    public int port() { return http.getAddress().getPort(); }
    /** The address to hand to SdkConfig.builder(...). */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String gameId() { return gameId; }
    public String gameKey() { return gameKey; }

    /** Pays an unpaid order (as the pay platform's notification would); false if unknown or not unpaid. */
    public synchronized boolean markPaid(String gameOrderId) {
        Order o = orders.get(gameOrderId);
        if (o == null || o.status != 0) return false;
        o.status = 1;
        o.payTime = System.currentTimeMillis();
        System.out.println("[partnerstub] order " + gameOrderId + " marked paid");
        return true;
    }

    /** The pay type an order was last launched with, or null if unknown. */
    public synchronized String orderPayType(String gameOrderId) { Order o = orders.get(gameOrderId); return o == null ? null : o.payType; }

    /** The last SMS code sent to [tel] (also printed to the console), or null. */
    public synchronized String lastSmsCode(String tel) { return lastSmsCode.get(tel); }

    /** Changes one init field (e.g. forceUpdateVersion, payTypes, realnameEnabled, pwdLoginEnabled). */
    public synchronized void setInitField(String key, String value) { initConfig.put(key, value); }

    /** Lifetime of tokens issued or renewed from now on. */
    public void setTokenTtlMillis(long ms) { tokenTtlMs = ms; }

    /** The signature the client sends: md5 hex of the sorted "k=v&" pairs (sign left out) plus "key=" + key. */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return md5(sb.append("key=").append(key).toString());
    }

    private static String defaultGameId() { return System.getProperty("partnerstub.gameId", "10001"); }
    private static String defaultGameKey() { return System.getProperty("partnerstub.gameKey", "partnerstub-game-key"); }

    // ---------------------------------------------------------------- state seed and routes

    private void seed() {
        String[][] init = {
            {"payTypes", "WechatPay_APP,AliPay_APP,WechatPay_H5"}, {"realnameEnabled", "1"},
            {"antiAddictionEnabled", "1"}, {"wechatLoginEnabled", "0"}, {"adEnabled", "1"},
            {"privacyVersion", "1"}, {"privacyUpdateRequired", "0"}, {"forceUpdateVersion", ""},
            {"latestVersion", ""}, {"updateUrl", ""}, {"updateDesc", ""}, {"latestVersionCode", "0"},
            {"latestVersionName", ""}, {"baseFileMd5", ""}, {"packageFileMd5", ""},
            {"packageDownloadUrl", ""}, {"heartbeatIntervalSeconds", "60"}, {"pwdLoginEnabled", "1"},
        };
        for (String[] kv : init) initConfig.put(kv[0], System.getProperty("partnerstub.init." + kv[0], kv[1]));
        Object[][] prods = {{"gem_60", "60 钻石", 600}, {"gem_300", "300 钻石", 3000}, {"month_card", "月卡", 3000}, {"gem_680", "680 钻石", 6800}};
        for (Object[] p : prods) {
            products.put((String) p[0], map("productId", p[0], "gameId", gameId, "serverId", "", "productName", p[1],
                "amount", p[2], "currency", "CNY", "status", 1, "ext", ""));
        }
        String[][] events = {{"role_create", "创建角色", "角色创建成功后"}, {"level_up", "角色升级", "角色等级提升时"},
            {"tutorial_done", "完成新手引导", "新手引导结束时"}, {"first_pay", "首次充值", "首次充值到账后"}};
        for (String[] e : events) {
            eventDict.put(e[0], map("eventCode", e[0], "eventName", e[1], "triggerTiming", e[2],
                "fieldSchema", "{\"level\":\"int\"}", "postbackTarget", "", "status", 1, "version", 1));
        }
        adSlots.add(map("id", "1", "gameId", gameId, "adType", "reward_video", "codeId", "code_rv_01", "slotId", "slot_rv_01",
            "rewardName", "钻石", "rewardNameAmount", "20", "unitPrice", 50, "status", 1));
        adSlots.add(map("id", "2", "gameId", gameId, "adType", "interstitial", "codeId", "code_is_01", "slotId", "slot_is_01",
            "rewardName", "", "rewardNameAmount", "", "unitPrice", 20, "status", 1));

        route("POST send_sms_code", false, this::sendSms);
        route("POST login", false, this::login);
        route("POST order", false, this::createOrder);
        route("GET productList", true, p -> { game(p); return new ArrayList<>(products.values()); });
        route("GET order/query", true, this::queryOrder);
        route("GET order/list", true, this::orderList);
        route("POST pay", false, this::pay);
        route("POST realname", true, this::realname);
        route("GET userInfo", true, p -> realnameData(session(p).acc));
        route("GET token/check", true, this::checkToken);
        route("GET ad/slots", true, p -> { game(p); return adSlots; });
        route("POST ad/report", true, this::adReport);
        route("POST event/report", true, this::eventReport);
        route("GET event/dict", true, p -> { game(p); return new ArrayList<>(eventDict.values()); });
        route("POST gameUserOpen", false, this::gameUserOpen);
        route("GET init", false, this::init);
        route("POST heartbeat", true, this::heartbeat);
        route("POST logout", true, this::logout);
        route("POST cancel", true, this::cancel);
        route("POST role/report", true, this::roleReport);
        route("GET customer_service_qrcode", false, p -> { game(p); return baseUrl() + "/partner/static/customer_service_qrcode.png"; });
        route("GET tech_service_qrcode", false, p -> { game(p); return baseUrl() + "/partner/static/tech_service_qrcode.png"; });
    }

    private void route(String key, boolean signed, Function<Map<String, String>, Object> h) {
        routes.put(key, h);
        if (signed) signedRoutes.add(key);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.startsWith("/partner/static/") && path.endsWith(".png")) { send(ex, 200, "image/png", png(path)); return; }
            if (path.equals("/partner/h5cashier")) { send(ex, 200, "text/html; charset=utf-8", cashierPage(params(ex)).getBytes(StandardCharsets.UTF_8)); return; }
            if (path.equals("/stub/markPaid")) {
                boolean ok = markPaid(params(ex).getOrDefault("gameOrderId", ""));
                json(ex, ok ? envelope(null) : failure(new Fail("PARTNER_ORDER_NOT_FOUND", "订单不存在或不是待支付状态")));
                return;
            }
            String name = path.startsWith("/partner/") ? path.substring("/partner/".length()) : "";
            String key = method + " " + name;
            Function<Map<String, String>, Object> h = routes.get(key);
            if (h == null) {
                boolean otherMethod = routes.containsKey("GET " + name) || routes.containsKey("POST " + name);
                send(ex, otherMethod ? 405 : 404, "application/json", ("{\"code\":\"fail\",\"msg\":\"" + (otherMethod ? "method not allowed" : "not found") + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply;
            try {
                Map<String, String> p = params(ex);
                synchronized (this) {
                    guard(p, signedRoutes.contains(key));
                    reply = envelope(h.apply(p));
                }
            } catch (Fail f) {
                reply = failure(f);
            }
            System.out.println("[partnerstub] " + method + " " + path + " -> " + reply.get("code").getAsString()
                + (reply.has("errorCode") ? " " + reply.get("errorCode").getAsString() : ""));
            json(ex, reply);
        } catch (RuntimeException e) {
            System.out.println("[partnerstub] " + method + " " + path + " -> 500 " + e);
            send(ex, 500, "application/json", "{\"code\":\"fail\",\"msg\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.isEmpty()) return p;
        if (type.contains("json") || body.startsWith("{")) {
            JsonObject o;
            try { o = JsonParser.parseString(body).getAsJsonObject(); }
            catch (RuntimeException e) { throw new Fail("PARTNER_PARAM_INVALID", "请求体不是 JSON 对象"); }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Anti-replay (ts window + one-time nonce) for every call, and the sign for the signed ones. */
    private void guard(Map<String, String> p, boolean signed) {
        long now = System.currentTimeMillis(), ts;
        try { ts = Long.parseLong(p.getOrDefault("ts", "")); }
        catch (NumberFormatException e) { throw new Fail("PARTNER_TS_ERROR", "ts 缺失或不是毫秒时间戳"); }
        if (Math.abs(now - ts) > TS_WINDOW_MS) throw new Fail("PARTNER_REPLAY", "ts 超出允许的时间窗口");
        String nonce = p.getOrDefault("nonce", "");
        if (nonce.isEmpty()) throw new Fail("PARTNER_PARAM_MISSING", "nonce 缺失");
        if (signed) {
            String sign = p.getOrDefault("sign", "");
            if (sign.isEmpty()) throw new Fail("PARTNER_SIGN_ERROR", "缺少 sign");
            if (!sign.equalsIgnoreCase(sign(p, gameKey))) throw new Fail("PARTNER_SIGN_ERROR", "sign 不匹配");
        }
        nonces.values().removeIf(t -> now - t > 2 * TS_WINDOW_MS);
        if (nonces.putIfAbsent(nonce, now) != null) throw new Fail("PARTNER_REPLAY", "nonce 重复");
    }

    private static JsonObject envelope(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "succ");
        o.addProperty("msg", "ok");
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    private static JsonObject failure(Fail f) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "fail");
        o.addProperty("msg", f.getMessage());
        o.addProperty("errorCode", f.code);
        return o;
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---------------------------------------------------------------- checks shared by handlers

    private static String need(Map<String, String> p, String key) {
        String v = p.getOrDefault(key, "").trim();
        if (v.isEmpty()) throw new Fail("PARTNER_PARAM_MISSING", "缺少参数 " + key);
        return v;
    }

    private void game(Map<String, String> p) {
        String g = p.getOrDefault("gameId", "").trim();
        if (g.isEmpty()) throw new Fail("PARTNER_GAME_MISSING", "缺少 gameId");
        if (!g.equals(gameId)) throw new Fail("PARTNER_GAME_NOT_ENABLED", "游戏 " + g + " 未启用");
    }

    /** The live session of the request's token; its openId must match partnerOpenId when one is sent. */
    private Session session(Map<String, String> p) {
        Session s = sessions.get(p.getOrDefault("token", ""));
        if (s == null) throw new Fail("PARTNER_TOKEN_INVALID", "令牌无效，请重新登录");
        if (s.expireAt < System.currentTimeMillis()) {
            sessions.remove(s.token);
            throw new Fail("PARTNER_TOKEN_INVALID", "登录已过期，请重新登录");
        }
        String openId = p.getOrDefault("partnerOpenId", "");
        if (!openId.isEmpty() && !openId.equals(s.acc.openId)) throw new Fail("PARTNER_OPENID_INVALID", "partnerOpenId 与令牌不符");
        String g = p.getOrDefault("gameId", "");
        if (!g.isEmpty() && !g.equals(gameId)) throw new Fail("PARTNER_GAME_MISMATCH", "令牌所属游戏与 gameId 不一致");
        return s;
    }

    // ---------------------------------------------------------------- sign-in

    private Object sendSms(Map<String, String> p) {
        String tel = need(p, "tel");
        if (!TEL.matcher(tel).matches()) throw new Fail("PARTNER_PARAM_INVALID", "手机号格式不正确");
        long now = System.currentTimeMillis();
        smsByToken.values().removeIf(s -> s.expireAt < now);
        String code = String.format("%06d", RND.nextInt(1_000_000)), smsToken = randomHex(16);
        smsByToken.put(smsToken, new Sms(tel, code, now + SMS_TTL_MS));
        lastSmsCode.put(tel, code);
        System.out.println("[partnerstub] SMS code for " + tel + ": " + code + " (valid 5 min)");
        return map("smsToken", smsToken);
    }

    /** SMS login creates the account; a password login with an unknown account registers it, as
     *  the client has no separate sign-up and its password tab is the only place a password is set. */
    private Object login(Map<String, String> p) {
        game(p);
        String tel = need(p, "tel"), type = need(p, "loginType");
        if (!TEL.matcher(tel).matches()) throw new Fail("PARTNER_PARAM_INVALID", "手机号格式不正确");
        Account acc = accounts.get(tel);
        if (type.equals("SMS")) {
            Sms s = smsByToken.get(need(p, "smsToken"));
            if (s == null || s.expireAt < System.currentTimeMillis() || !s.tel.equals(tel)) {
                throw new Fail("PARTNER_SMS_CODE_INVALID", "验证码已失效，请重新获取");
            }
            if (!s.code.equals(need(p, "smsCode"))) throw new Fail("PARTNER_SMS_CODE_INVALID", "验证码错误");
            smsByToken.remove(p.get("smsToken"));
            if (acc == null) acc = newAccount(tel);
        } else if (type.equals("PWD")) {
            String pw = need(p, "password");
            if (acc == null) {
                if (pw.length() < 6) throw new Fail("PARTNER_PARAM_INVALID", "密码至少 6 位");
                acc = newAccount(tel);
                acc.salt = randomHex(8);
                acc.pwHash = md5(acc.salt + pw);
            } else if (acc.pwHash == null) {
                throw new Fail("PARTNER_PASSWORD_NOT_SET", "该账号未设置密码，请使用验证码登录");
            } else if (!acc.pwHash.equals(md5(acc.salt + pw))) {
                throw new Fail("PARTNER_PASSWORD_ERROR", "账号或密码错误");
            }
        } else {
            throw new Fail("PARTNER_PARAM_INVALID", "不支持的 loginType " + type);
        }
        Session s = new Session(randomHex(24), acc, System.currentTimeMillis() + tokenTtlMs);
        sessions.put(s.token, s);
        return map("partnerOpenId", acc.openId, "gameId", gameId, "passId", acc.passId, "token", s.token,
            "expireTime", time(s.expireAt), "realnameStatus", acc.realnameStatus, "gameKey", gameKey);
    }

    private Account newAccount(String tel) {
        Account a = new Account(tel, "po_" + randomHex(12), String.valueOf(++seq));
        accounts.put(tel, a);
        return a;
    }

    /** Valid tokens are renewed (sliding expiry); unknown or expired ones answer valid=false. */
    private Object checkToken(Map<String, String> p) {
        game(p);
        String token = need(p, "token");
        Session s = sessions.get(token);
        String reason = s == null ? "令牌无效，请重新登录" : s.expireAt < System.currentTimeMillis() ? "登录已过期，请重新登录" : "";
        if (!reason.isEmpty()) {
            sessions.remove(token);
            return map("valid", false, "token", token, "expireTime", "", "reason", reason);
        }
        s.expireAt = System.currentTimeMillis() + tokenTtlMs;
        return map("valid", true, "token", token, "expireTime", time(s.expireAt), "reason", "");
    }

    private Object logout(Map<String, String> p) {
        Session s = sessions.get(need(p, "token"));
        if (s != null) {
            if (!s.acc.openId.equals(p.getOrDefault("partnerOpenId", ""))) throw new Fail("PARTNER_OPENID_INVALID", "partnerOpenId 与令牌不符");
            sessions.remove(s.token);
        }
        return null;
    }

    private Object cancel(Map<String, String> p) {
        Account acc = session(p).acc;
        accounts.remove(acc.tel);
        sessions.values().removeIf(s -> s.acc == acc);
        System.out.println("[partnerstub] account " + acc.openId + " cancelled");
        return null;
    }

    private Object heartbeat(Map<String, String> p) {
        Account a = session(p).acc;
        long now = System.currentTimeMillis(), day = LocalDate.now().toEpochDay();
        int interval = Integer.parseInt(initConfig.getOrDefault("heartbeatIntervalSeconds", "60"));
        if (a.onlineDay != day) { a.onlineDay = day; a.onlineSeconds = 0; a.lastBeat = 0; }
        if (a.lastBeat > 0) a.onlineSeconds += Math.min((now - a.lastBeat) / 1000, 2L * interval);
        a.lastBeat = now;
        return map("heartbeatIntervalSeconds", interval, "onlineSecondsToday", a.onlineSeconds, "serverTime", now);
    }

    // ---------------------------------------------------------------- real-name

    private Object realname(Map<String, String> p) {
        Account a = session(p).acc;
        String name = need(p, "realName"), id = need(p, "idCardNo").replace(" ", "").toUpperCase();
        if (!NAME.matcher(name).matches()) throw new Fail("PARTNER_REALNAME_NAME_INVALID", "姓名格式不正确");
        LocalDate birth = birthOf(id);
        if (birth == null) throw new Fail("PARTNER_REALNAME_IDCARD_INVALID", "身份证号校验未通过");
        if (a.realnameStatus == 1 && !a.idCardNo.equals(id)) throw new Fail("PARTNER_REALNAME_ALREADY_DONE", "该账号已完成实名认证");
        a.realName = name;
        a.idCardNo = id;
        a.age = Period.between(birth, LocalDate.now()).getYears();
        a.realnameStatus = 1;
        return realnameData(a);
    }

    private static Map<String, Object> realnameData(Account a) {
        Map<String, Object> m = map("realnameStatus", a.realnameStatus,
            "realName", a.realName.isEmpty() ? "" : a.realName.charAt(0) + "*".repeat(Math.max(1, a.realName.length() - 1)),
            "idCardNo", a.idCardNo.isEmpty() ? "" : a.idCardNo.substring(0, 6) + "****" + a.idCardNo.substring(a.idCardNo.length() - 4));
        if (a.realnameStatus == 1) { m.put("age", a.age); m.put("adult", a.age >= 18); }
        return m;
    }

    /** Birth date of a valid 18-digit (weighted check character) or 15-digit id number, else null. */
    static LocalDate birthOf(String id) {
        String date;
        if (id.length() == 18 && id.substring(0, 17).chars().allMatch(Character::isDigit)) {
            int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            int sum = 0;
            for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
            if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return null;
            date = id.substring(6, 14);
        } else if (id.length() == 15 && id.chars().allMatch(Character::isDigit)) {
            date = "19" + id.substring(6, 12);
        } else {
            return null;
        }
        try {
            LocalDate d = LocalDate.of(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(6)));
            return d.getYear() < 1900 || d.isAfter(LocalDate.now()) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- orders and pay

    private Object createOrder(Map<String, String> p) {
        Account a = session(p).acc;
        game(p);
        String productId = need(p, "productId"), payType = need(p, "payType"), serverId = need(p, "serverId");
        Map<String, Object> product = products.get(productId);
        if (product == null) throw new Fail("PARTNER_PRODUCT_NOT_FOUND", "商品未登记");
        if (!Integer.valueOf(1).equals(product.get("status"))) throw new Fail("PARTNER_PRODUCT_OFFLINE", "商品已下架");
        int amount;
        try { amount = Integer.parseInt(need(p, "amount")); } catch (NumberFormatException e) { throw new Fail("PARTNER_PARAM_INVALID", "amount 不是整数"); }
        if (amount != (Integer) product.get("amount")) throw new Fail("PARTNER_AMOUNT_MISMATCH", "下单金额与商品价格不一致");
        checkPayType(payType);
        if ("1".equals(initConfig.get("realnameEnabled")) && a.realnameStatus != 1) throw new Fail("PARTNER_REALNAME_REQUIRED", "账号尚未完成实名认证，无法充值");
        if ("1".equals(initConfig.get("antiAddictionEnabled")) && a.realnameStatus == 1 && a.age < 18) {
            int limit = a.age < 8 ? 0 : a.age < 16 ? 5000 : 10000;   // single payment limit in fen for minors
            if (amount > limit) throw new Fail("PARTNER_ANTI_ADDICTION_PAY_LIMIT", "已达未成年人消费限额，无法充值");
        }
        Order o = new Order();
        o.gameOrderId = "GO" + System.currentTimeMillis() + (++seq);
        o.passOrderId = "PO" + randomHex(10);
        o.openId = a.openId;
        o.productId = productId;
        o.amount = amount;
        o.payType = payType;
        o.serverId = serverId;
        o.roleId = p.getOrDefault("roleId", "");
        o.productName = p.getOrDefault("productName", (String) product.get("productName"));
        o.ext = p.getOrDefault("ext", "");
        o.createTime = System.currentTimeMillis();
        orders.put(o.gameOrderId, o);
        return ticket(o);
    }

    /** Hands out the cashier parameters again for an order of this user; never marks it paid. */
    private Object pay(Map<String, String> p) {
        game(p);
        Order o = ownOrder(p, session(p).acc);
        String payType = need(p, "payType");
        checkPayType(payType);
        if (o.status != 0) throw new Fail("PARTNER_ORDER_STATUS", "订单不是待支付状态");
        o.payType = payType;
        return ticket(o);
    }

    private Object queryOrder(Map<String, String> p) {
        game(p);
        Order o = ownOrder(p, session(p).acc);
        return map("gameOrderId", o.gameOrderId, "passOrderId", o.passOrderId, "productId", o.productId, "amount", o.amount,
            "status", o.status, "notifyCount", o.status == 0 ? 0 : 1, "createTime", time(o.createTime), "payTime", o.payTime == 0 ? "" : time(o.payTime));
    }

    private Object orderList(Map<String, String> p) {
        game(p);
        Account a = session(p).acc;
        int index = Math.max(1, intParam(p, "pageIndex", 1)), size = Math.min(100, Math.max(1, intParam(p, "pageSize", 20)));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.openId.equals(a.openId)) continue;
            mine.add(0, map("gameOrderId", o.gameOrderId, "passOrderId", o.passOrderId, "gameId", gameId, "productId", o.productId,
                "amount", o.amount, "status", o.status, "notifyStatus", o.status == 0 ? 0 : 1, "deliverStatus", o.status == 0 ? 0 : 1,
                "refundStatus", 0, "refundAmount", 0, "payType", o.payType, "createTime", o.createTime, "payTime", o.payTime == 0 ? "" : o.payTime));
        }
        int from = Math.min(mine.size(), (index - 1) * size);
        return map("list", mine.subList(from, Math.min(mine.size(), from + size)), "total", mine.size(),
            "totalPages", (mine.size() + size - 1) / size, "pageIndex", index, "pageSize", size);
    }

    private Order ownOrder(Map<String, String> p, Account a) {
        Order o = orders.get(need(p, "gameOrderId"));
        if (o == null) throw new Fail("PARTNER_ORDER_NOT_FOUND", "订单不存在");
        if (!o.openId.equals(a.openId)) throw new Fail("PARTNER_ORDER_FORBIDDEN", "无权操作该订单");
        return o;
    }

    private void checkPayType(String payType) {
        for (String t : initConfig.getOrDefault("payTypes", "").split(",")) if (t.trim().equals(payType)) return;
        throw new Fail("PARTNER_PAYTYPE_NOT_SUPPORTED", "该支付方式未开通");
    }

    /** Order ticket: ids, the cashier parameters for its pay type (as a JSON string) and their sign. */
    private Map<String, Object> ticket(Order o) {
        Map<String, Object> pp;
        long now = System.currentTimeMillis();
        if (o.payType.startsWith("AliPay")) {
            String biz = GSON.toJson(map("out_trade_no", o.passOrderId, "total_amount", String.format("%.2f", o.amount / 100.0),
                "subject", o.productName, "product_code", "QUICK_MSECURITY_PAY"));
            // The app_id here is a fixed value, and nothing is sent to Alipay to create a trade. A
            // real Alipay app-pay orderInfo comes from the merchant's server with that merchant's
            // own app_id.
            String info = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + URLEncoder.encode(time(now), StandardCharsets.UTF_8) + "&version=1.0";
            // The string says sign_type=RSA2, but the appended sign is an md5 hex of the string
            // plus gameKey, left unencoded. Alipay's RSA2 sign is a base64 SHA256withRSA signature
            // made with the merchant's private key, so the Alipay client would reject this
            // orderInfo.
            pp = map("orderInfo", info + "&sign=" + md5(info + gameKey));
        } else if (o.payType.endsWith("_H5") || o.payType.endsWith("_WAP")) {
            pp = map("payUrl", baseUrl() + "/partner/h5cashier?gameOrderId=" + o.gameOrderId);
        } else {
            Map<String, String> req = new TreeMap<>();
            req.put("appid", wxAppId);
            // The partnerid is a fixed value. In WeChat Pay it is the merchant id issued to the
            // payee.
            req.put("partnerid", "1900000109");
            // The prepayid is random here. In WeChat Pay it is returned by the unified order call,
            // and the WeChat client only accepts one that WeChat issued.
            req.put("prepayid", "wx" + randomHex(14));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", randomHex(8));
            req.put("timestamp", String.valueOf(now / 1000));
            // The algorithm matches WeChat Pay's MD5 app sign: sorted k=v pairs, then &key=, then
            // uppercase. The key, though, is gameKey rather than the merchant's API key. sign()
            // also keeps empty values, which WeChat Pay leaves out, though none of these fields is
            // empty.
            req.put("sign", sign(req, gameKey).toUpperCase());
            pp = new LinkedHashMap<>(req);
        }
        String payParam = GSON.toJson(pp);
        Map<String, String> signed = new TreeMap<>();
        signed.put("gameOrderId", o.gameOrderId);
        signed.put("passOrderId", o.passOrderId);
        signed.put("payParam", payParam);
        return map("gameOrderId", o.gameOrderId, "passOrderId", o.passOrderId, "amount", o.amount, "productId", o.productId,
            "payType", o.payType, "payParam", payParam, "sign", sign(signed, gameKey));
    }

    private String cashierPage(Map<String, String> p) {
        Order o;
        synchronized (this) { o = orders.get(p.getOrDefault("gameOrderId", "")); }
        String body = o == null ? "订单不存在"
            : "订单 " + o.gameOrderId + "<br>金额 " + String.format("%.2f", o.amount / 100.0) + " 元<br>状态：" + (o.status == 0 ? "待支付" : "已支付")
            + "<br><small>本地替身收银台，不收款</small>";
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>收银台</title></head><body><h3>收银台</h3><p>" + body + "</p></body></html>";
    }

    // ---------------------------------------------------------------- roles, events, ads

    private Object roleReport(Map<String, String> p) {
        Account a = session(p).acc;
        game(p);
        String serverId = need(p, "serverId"), roleId = need(p, "roleId");
        for (String k : new String[]{"level", "vipLevel", "combatPower"}) {
            String v = p.getOrDefault(k, "");
            if (!v.isEmpty() && (!v.chars().allMatch(Character::isDigit) || v.length() > 19)) throw new Fail("PARTNER_PARAM_INVALID", k + " 必须是非负整数");
        }
        Map<String, String> role = new LinkedHashMap<>(p);
        role.keySet().removeAll(List.of("token", "sign", "ts", "nonce"));
        roles.put(a.openId + "|" + serverId + "|" + roleId, role);
        return null;
    }

    private Object eventReport(Map<String, String> p) {
        Account a = session(p).acc;
        game(p);
        JsonArray events;
        try { events = JsonParser.parseString(need(p, "events")).getAsJsonArray(); }
        catch (RuntimeException e) { throw new Fail("PARTNER_PARAM_INVALID", "events 不是 JSON 数组"); }
        int accepted = 0, duplicated = 0;
        List<Map<String, Object>> rejected = new ArrayList<>();
        for (JsonElement el : events) {
            JsonObject e = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
            String no = str(e, "reportNo"), code = str(e, "eventCode"), reason = null;
            Map<String, Object> dict = eventDict.get(code);
            if (no.isEmpty()) reason = "缺少 reportNo";
            else if (eventsByReportNo.containsKey(no)) { duplicated++; continue; }
            else if (dict == null || !Integer.valueOf(1).equals(dict.get("status"))) reason = "事件未在字典中发布";
            else if (!str(e, "eventTime").matches("\\d{10,13}")) reason = "eventTime 不合法";
            if (reason != null) { rejected.add(map("reportNo", no, "eventCode", code, "reason", reason)); continue; }
            eventsByReportNo.put(no, a.openId + " " + e);
            accepted++;
        }
        return map("accepted", accepted, "duplicated", duplicated, "rejected", rejected);
    }

    private Object adReport(Map<String, String> p) {
        session(p);
        game(p);
        String slotId = need(p, "slotId"), codeId = p.getOrDefault("codeId", ""), reportNo = need(p, "reportNo");
        boolean known = adSlots.stream().anyMatch(s -> s.get("slotId").equals(slotId) && s.get("codeId").equals(codeId));
        if (!known) throw new Fail("PARTNER_PARAM_INVALID", "广告位不存在");
        if (!p.getOrDefault("estMoney", "0").matches("\\d{1,9}")) throw new Fail("PARTNER_PARAM_INVALID", "estMoney 必须是非负整数");
        String id = adReportIds.get(reportNo);
        if (id != null) return map("reportId", id, "reportNo", reportNo, "duplicate", true);
        adReportIds.put(reportNo, id = "AR" + (++seq));
        return map("reportId", id, "reportNo", reportNo, "duplicate", false);
    }

    // ---------------------------------------------------------------- activation, init

    private Object gameUserOpen(Map<String, String> p) {
        game(p);
        String device = p.getOrDefault("imei", "").isEmpty() ? p.getOrDefault("androidid", "") : p.get("imei");
        boolean first = openedDevices.add(gameId + "|" + device);
        return map("gameId", gameId, "kf", map("qq", "800000000", "tel", "400-000-0000", "wechat", "partnerstub_kf"),
            "openWechatLogin", "1".equals(initConfig.get("wechatLoginEnabled")) ? 1 : 0, "isFirstOpen", first,
            "payTypes", initConfig.get("payTypes"));
    }

    private Object init(Map<String, String> p) {
        game(p);
        Map<String, Object> m = map("gameId", gameId, "channelKey", p.getOrDefault("channelKey", ""), "gameKey", gameKey);
        m.putAll(initConfig);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    /** A small placeholder picture (a QR-like pattern seeded by the file name) for the qrcode URLs. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(168, 168, BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(path.hashCode());
        for (int y = 0; y < 168; y++) for (int x = 0; x < 168; x++) img.setRGB(x, y, 0xFFFFFF);
        for (int cy = 1; cy < 20; cy++) for (int cx = 1; cx < 20; cx++) {
            if (!r.nextBoolean()) continue;
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) img.setRGB(cx * 8 + x, cy * 8 + y, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try { return Integer.parseInt(p.getOrDefault(key, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    /** "yyyy-MM-dd HH:mm:ss" in the local zone, the text form the client's session parses. */
    private static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
