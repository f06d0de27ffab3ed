// Stand-in for the SDK's servers (game accounts, passport sign-in, real-name, pay orders, options,
// A/B config, monitor), on 127.0.0.1 in the caller's JVM, for the example and the tests. It is not a
// game server, a sign-in service or a billing service: it keeps users, tokens and orders in memory,
// answers the endpoints the SDK calls in the shape its callers parse, and its billing answers unpaid
// until a test calls markPaid. It also serves the small share-back video file that its options name.
// Point the developer-config key allin_server_host at url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static final int OK = 1;
    private static final int ERR_PARAM = 100200100;
    private static final int ERR_TOKEN = 100201001;
    private static final int ERR_HAS_BIND_OTHER = 100201101;
    private static final int ERR_ACCOUNT_HAS_BIND = 100201102;
    private static final int ERR_AUTH_CODE = 100202000;
    private static final int ERR_LIVE_NOT_GRANTED = 100203001;
    private static final int ERR_CERTIFICATE = 100204001;
    private static final int ERR_ORDER = 100205001;
    private static final int ERR_SMS_CODE = 100110002;
    private static final int ERR_CARRIER_TOKEN = 100110003;
    private static final int ERR_PHONE = 100110004;
    private static final int ERR_MULTI_TOKEN = 100110005;
    private static final int ERR_NOT_SIGNED_IN = 100110006;
    private static final int MULTI_USER = 100110031;
    private static final int REAL_NAME_TO_PAY = 119;

    private static final String SESSION_KEY = "kuaishou.oauth_st";
    private static final long PLAY_TIME_SECONDS = 3600;
    private static final long HEARTBEAT_INTERVAL_MS = 300000;
    /** A carrier token carries the line number it was issued for at its end, after a ':'. */
    private static final Pattern CARRIER_PHONE = Pattern.compile("(?:^|:)(\\d{5,15})$");

    private static class Account {
        String userId;
        String name;
        String realName = "";
        String idNumber;
    }

    private static class GameUser {
        String appId;
        String gameId;
        boolean anonymous;
        Account account;
        String token;
        String refreshToken;
        boolean certificated;
        boolean adult;
        String realName = "";
        long playLeft = PLAY_TIME_SECONDS;
        long lastBeat;
        Map<String, Account> live = new HashMap<>();
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String location;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Account>> accountsByPhone = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> authCodes = new HashMap<>();
    private final Map<String, String> multiUserTokens = new HashMap<>();
    private final Map<String, GameUser> usersById = new HashMap<>();
    private final Map<String, GameUser> usersByToken = new HashMap<>();
    private final Map<String, GameUser> usersByRefresh = new HashMap<>();
    private final Map<String, GameUser> usersByAccount = new HashMap<>();
    private final Map<String, Integer> orderStatus = new HashMap<>();
    private final Map<String, Map<String, String>> orderForms = new LinkedHashMap<>();
    private final List<String> monitorBatches = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> failing = new ArrayList<>();
    private String holdPath;
    private CountDownLatch held;
    private boolean feedbackHasNew;
    private boolean realNameToPay;
    private int nextAccountId = 1000001;
    private int nextGameId = 20000001;
    private int nextOrder = 1;

    private HttpServer server;
    private ExecutorService executor;

    private StandInServer() {
    }

    public static StandInServer start() {
        StandInServer s = new StandInServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen", e);
        }
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.serve(exchange);
            }
        });
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to this phone, as the user would read it; null when none was sent. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The one-time code the partner app hands back after the user of this phone agrees. */
    public synchronized String authCode(String phone) {
        String code = newToken();
        authCodes.put(code, accountsFor(phone).get(0));
        return code;
    }

    /** The user of this phone passes real-name verification outside the game; its game accounts take it. */
    public synchronized void verifyRealName(String phone, String realName, String idNumber) {
        for (Account account : accountsFor(phone)) {
            account.realName = realName;
            account.idNumber = idNumber;
        }
    }

    /** Adds another account on this phone, so that its sign-in asks which one; returns its user id. */
    public synchronized String addAccount(String phone) {
        List<Account> accounts = accountsFor(phone);
        Account account = newAccount();
        accounts.add(account);
        return account.userId;
    }

    public synchronized void setPlayTimeLeft(String gameId, long seconds) {
        GameUser user = usersById.get(gameId);
        if (user != null) {
            user.playLeft = seconds;
            user.lastBeat = 0;
        }
    }

    public synchronized void markPaid(String outTradeNo) {
        if (orderStatus.containsKey(outTradeNo)) {
            orderStatus.put(outTradeNo, 2);
        }
    }

    /** Each order placed, by its out_trade_no, with the form it came with. */
    public synchronized Map<String, Map<String, String>> orders() {
        return new LinkedHashMap<>(orderForms);
    }

    /** The share-back video that the options name: the head of an MP4 file, its file-type box. */
    public static byte[] shareBackVideo() {
        return new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    }

    /** Each monitor batch received, as its JSON text. */
    public synchronized List<String> monitorBatches() {
        return new ArrayList<>(monitorBatches);
    }

    /** Each analytics event received on the log endpoint, as its JSON text. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** An outage of one endpoint: while set, the path answers HTTP 503. */
    public synchronized void setFailing(String path, boolean fail) {
        failing.remove(path);
        if (fail) {
            failing.add(path);
        }
    }

    /** The next request on this path is answered as it comes, but its answer is sent only at release(). */
    public synchronized void holdNext(String path) {
        holdPath = path;
        held = new CountDownLatch(1);
    }

    /** Whether a held answer is waiting to be sent. */
    public synchronized boolean holding() {
        return holdPath == null && held != null && held.getCount() > 0;
    }

    public synchronized void release() {
        held.countDown();
    }

    /**
     * Real name is asked for at pay instead of at login: an account that has not passed real-name
     * verification logs in and plays, but its orders wait until it has.
     */
    public synchronized void setRealNameToPay(boolean required) {
        realNameToPay = required;
    }

    public synchronized void setFeedbackHasNew(boolean hasNew) {
        feedbackHasNew = hasNew;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        CountDownLatch hold = null;
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            synchronized (this) {
                reply = route(path, params);
                if (path.equals(holdPath)) {
                    holdPath = null;
                    hold = held;
                }
            }
            if (hold != null) {
                hold.await();
            }
        } catch (Exception e) {
            reply = jsonReply(500, json("result", 0, "error_msg", "" + e));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String path, Map<String, String> p) throws Exception {
        if (failing.contains(path)) {
            return jsonReply(503, json("result", 0, "error_msg", "service unavailable"));
        }
        switch (path) {
            case "/game/anonymous":
                return jsonReply(anonymous(p));
            case "/game/login":
                return jsonReply(login(p));
            case "/game/refresh_token":
                return jsonReply(refresh(p));
            case "/game/user_info":
                return userInfo(p);
            case "/game/logout":
                return jsonReply(logout(p));
            case "/game/bind":
                return jsonReply(bind(p));
            case "/game/live/token":
                return jsonReply(liveToken(p, "live"));
            case "/game/watch-live/token":
                return jsonReply(liveToken(p, "watch-live"));
            case "/game/live/auth":
                return jsonReply(liveAuth(p, "live"));
            case "/game/watch-live/auth":
                return jsonReply(liveAuth(p, "watch-live"));
            case "/game/watch-live/refresh":
                return jsonReply(watchLiveRefresh(p));
            case "/game/certificate/verify":
                return jsonReply(verifyCertificate(p));
            case "/game/user-status":
                return jsonReply(userStatus(p));
            case "/game/options":
                return jsonReply(options(p));
            case "/game/abtest/client_conf/all":
                return jsonReply(abConfig(p));
            case "/game/feedback/has-new":
                return jsonReply(json("result", OK, "has_new", feedbackHasNew));
            case "/game/log":
                return jsonReply(logEvent(p));
            case "/game/report":
            case "/app/ad/active":
                return jsonReply(json("result", OK));
            case "/app/ad/drift":
                return jsonReply(adDrift(p));
            case "/rest/gamecloud/gw/monitor":
                return jsonReply(monitor(p));
            case "/api/order":
                return jsonReply(order(p));
            case "/api/order/query":
                return jsonReply(orderQuery(p));
            case "/api/kpay":
                return jsonReply(kpay(p));
            case "/rest/w/game/center/pay/ip":
                return jsonReply(json("ip", p.get("\u0000remote")));
            case "/api/cash":
                return jsonReply(cash(p));
            case "/api/cash/list":
                return jsonReply(cashList(p));
            default:
                break;
        }
        if (path.endsWith("/sms/requestMobileCode")) {
            return jsonReply(requestMobileCode(p));
        } else if (path.endsWith("/login/mobileCode")) {
            return jsonReply(loginByMobileCode(p));
        } else if (path.endsWith("/login/quick")) {
            return jsonReply(quickLogin(p));
        } else if (path.endsWith("/login/multiUserToken")) {
            return jsonReply(loginByTargetUser(p));
        } else if (path.endsWith("/authorize")) {
            return authorize(p);
        } else if (path.startsWith("/head/")) {
            return head();
        } else if (path.equals("/share/back.mp4")) {
            Reply reply = new Reply();
            reply.type = "video/mp4";
            reply.body = shareBackVideo();
            return reply;
        }
        return jsonReply(404, json("result", 0, "error_msg", "no such endpoint: " + path));
    }

    // ---- game accounts

    private JSONObject anonymous(Map<String, String> p) {
        if (empty(p.get("app_id"))) {
            return error(ERR_PARAM, "app_id is required");
        }
        GameUser user = newGameUser(p.get("app_id"));
        user.anonymous = true;
        return loginBody(user);
    }

    private JSONObject login(Map<String, String> p) {
        if (empty(p.get("app_id")) || empty(p.get("code"))) {
            return error(ERR_PARAM, "app_id and code are required");
        }
        Account account = authCodes.remove(p.get("code"));
        if (account == null) {
            return error(ERR_AUTH_CODE, "authorization code is invalid");
        }
        String key = p.get("app_id") + "/" + account.userId;
        GameUser user = usersByAccount.get(key);
        if (user == null) {
            user = newGameUser(p.get("app_id"));
            attach(user, account);
            usersByAccount.put(key, user);
        }
        return loginBody(user);
    }

    private JSONObject refresh(Map<String, String> p) {
        GameUser user = usersByRefresh.get(p.get("refresh_token"));
        if (user == null || !user.gameId.equals(p.get("game_id"))) {
            return error(ERR_TOKEN, "refresh token is invalid");
        }
        return loginBody(user);
    }

    /** An unknown or missing token is refused with HTTP 401, which its callers take as no user. */
    private Reply userInfo(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return jsonReply(401, error(ERR_TOKEN, "game token is invalid"));
        }
        return jsonReply(json("result", OK, "game_id", user.gameId, "uid", Integer.parseInt(user.gameId),
                "user_name", userName(user), "user_head", user.account == null ? "" : headUrl(user.account),
                "user_gender", "U", "user_city", "", "user_bighead", user.account == null ? "" : headUrl(user.account),
                "anonymous", user.anonymous, "certificated", user.certificated, "adult", user.adult,
                "ks_openid", openId(user), "status", 0, "ban_status", 0, "sdk_payload", ""));
    }

    private JSONObject logout(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        usersByToken.remove(p.get("game_token"));
        return json("result", OK);
    }

    private JSONObject bind(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        Account account = authCodes.remove(p.get("code"));
        JSONObject reply;
        if (account == null) {
            reply = error(ERR_AUTH_CODE, "authorization code is invalid");
        } else if (!user.anonymous) {
            reply = error(ERR_HAS_BIND_OTHER, "this game account is already bound");
        } else if (usersByAccount.containsKey(user.appId + "/" + account.userId)) {
            reply = error(ERR_ACCOUNT_HAS_BIND, "this account already has a game account");
        } else {
            user.anonymous = false;
            attach(user, account);
            usersByAccount.put(user.appId + "/" + account.userId, user);
            reply = json("result", OK, "error_msg", "");
        }
        put(reply, "certification", certification(user));
        return reply;
    }

    private JSONObject liveToken(Map<String, String> p, String kind) {
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        Account account = user.live.get(kind);
        if (account == null) {
            return error(ERR_LIVE_NOT_GRANTED, kind + " is not authorized yet");
        }
        return liveBody(user, account, kind);
    }

    private JSONObject liveAuth(Map<String, String> p, String kind) {
        if (empty(p.get("app_id")) || empty(p.get("code"))) {
            return error(ERR_PARAM, "app_id and code are required");
        }
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        Account account = authCodes.remove(p.get("code"));
        if (account == null) {
            return error(ERR_AUTH_CODE, "authorization code is invalid");
        }
        user.live.put(kind, account);
        return liveBody(user, account, kind);
    }

    /** A watch-live grant's service token, with a live stream id, answers that grant's live info again. */
    private JSONObject watchLiveRefresh(Map<String, String> p) {
        String kind = "watch-live";
        if (empty(p.get("app_id")) || empty(p.get("live_stream_id"))) {
            return error(ERR_PARAM, "app_id and live_stream_id are required");
        }
        for (GameUser user : usersByToken.values()) {
            Account account = user.live.get(kind);
            if (account != null && sign(kind + ":" + user.token).equals(p.get("author_token"))) {
                return liveBody(user, account, kind);
            }
        }
        return error(ERR_TOKEN, "service token is invalid");
    }

    // ---- real name and play time

    private JSONObject verifyCertificate(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        String name = p.get("real_name") == null ? "" : p.get("real_name").trim();
        LocalDate birth = birthDate(p.get("id_number"));
        if (name.isEmpty() || birth == null) {
            return error(ERR_CERTIFICATE, "name or id number is invalid");
        }
        user.certificated = true;
        user.adult = Period.between(birth, LocalDate.now()).getYears() >= 18;
        user.realName = name;
        return json("result", OK, "error_msg", "");
    }

    private JSONObject userStatus(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return error(ERR_TOKEN, "game token is invalid");
        }
        long now = System.currentTimeMillis();
        if (user.lastBeat > 0 && !user.adult) {
            long played = Math.min(now - user.lastBeat, HEARTBEAT_INTERVAL_MS) / 1000;
            user.playLeft = Math.max(0, user.playLeft - played);
        }
        user.lastBeat = now;
        return json("result", OK, "interval", HEARTBEAT_INTERVAL_MS,
                "actions", json("addiction", addiction(user)));
    }

    // ---- config, reports, monitor

    private JSONObject options(Map<String, String> p) {
        if (empty(p.get("app_id"))) {
            return error(ERR_PARAM, "app_id is required");
        }
        return json("result", OK, "abtest_enable", true, "feedback_enable", true, "live_mode", 1,
                "hardware_decoding", true, "identifier_collection", true,
                "enable_auto_share_back_paste", true, "share_back_paste_url", url() + "/share/back.mp4",
                "communication_operator", carriers(p.get("app_id")), "pay_unsuited_os", "");
    }

    /** One-tap credentials of each carrier (code 1 and 2) for this app. */
    private static JSONObject carriers(String appId) {
        JSONObject carriers = new JSONObject();
        for (int code = 1; code <= 2; code++) {
            put(carriers, String.valueOf(code), json("app_id", code + "-" + appId,
                    "app_key", sign(code + ":" + appId).substring(0, 16), "passport_app_id", appId));
        }
        return carriers;
    }

    private JSONObject abConfig(Map<String, String> p) {
        if (empty(p.get("app_id"))) {
            return error(ERR_PARAM, "app_id is required");
        }
        String gameId = p.get("game_id");
        String group = empty(gameId) ? "default" : (gameId.hashCode() % 2 == 0 ? "A" : "B");
        return json("result", OK, "config", json(
                "ab_group", json("value", group, "policy", 2),
                "ab_task_enable", json("value", true, "policy", 3)));
    }

    private JSONObject adDrift(Map<String, String> p) {
        if (empty(p.get("app_id"))) {
            return error(ERR_PARAM, "app_id is required");
        }
        JSONArray priority = new JSONArray();
        priority.put(1);
        priority.put(2);
        return json("result", OK, "ad_product", 1, "ad_priority", priority,
                "ad_drift", json("1", json("enable", true)));
    }

    private JSONObject logEvent(Map<String, String> p) {
        if (empty(p.get("event"))) {
            return error(ERR_PARAM, "event is required");
        }
        events.add(p.get("\u0000body"));
        return json("result", OK);
    }

    private JSONObject monitor(Map<String, String> p) {
        String body = p.get("\u0000body");
        try {
            JSONObject batch = new JSONObject(body);
            if (batch.optJSONArray("monitorInfos") == null) {
                return json("status", -1, "result", ERR_PARAM);
            }
        } catch (JSONException e) {
            return json("status", -1, "result", ERR_PARAM);
        }
        monitorBatches.add(body);
        return json("status", 0);
    }

    // ---- billing (answers unpaid)

    private JSONObject order(Map<String, String> p) {
        for (String key : new String[]{"app_id", "game_id", "product_id", "money"}) {
            if (empty(p.get(key))) {
                return json("code", ERR_PARAM, "message", key + " is required");
            }
        }
        if (!usersById.containsKey(p.get("game_id"))) {
            return json("code", ERR_TOKEN, "message", "unknown game_id");
        }
        if (realNameToPay && !usersById.get(p.get("game_id")).certificated) {
            return json("code", REAL_NAME_TO_PAY, "message", "real-name verification is required to pay");
        }
        long money;
        try {
            money = Long.parseLong(p.get("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            return json("code", ERR_PARAM, "message", "money must be a positive integer");
        }
        String outTradeNo = "SO" + System.currentTimeMillis() + (nextOrder++);
        orderStatus.put(outTradeNo, 1);
        Map<String, String> form = new HashMap<>(p);
        form.remove("\u0000body");
        form.remove("\u0000remote");
        orderForms.put(outTradeNo, form);
        JSONObject data = json("biz_content", json("out_trade_no", outTradeNo).toString());
        return json("code", OK, "message", "", "data", data.toString());
    }

    private JSONObject orderQuery(Map<String, String> p) {
        Integer status = orderStatus.get(p.get("allin_trade_no"));
        if (status == null) {
            return json("code", ERR_ORDER, "message", "order not found");
        }
        return json("code", OK, "message", "",
                "data", json("out_trade_no", p.get("allin_trade_no"), "status", status).toString());
    }

    /** The pay page's request: billing is not rebuilt, so the order keeps its status (unpaid unless marked paid). */
    private JSONObject kpay(Map<String, String> p) {
        if (signedIn(p) == null) {
            return json("code", ERR_TOKEN, "message", "game token is invalid");
        }
        return orderQuery(java.util.Collections.singletonMap("allin_trade_no", p.get("out_trade_no")));
    }

    private JSONObject cash(Map<String, String> p) {
        GameUser user = signedIn(p);
        if (user == null) {
            return json("code", ERR_TOKEN, "message", "game token is invalid");
        }
        int amount;
        try {
            amount = Integer.parseInt(p.get("iap_amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (empty(p.get("iap_sku")) || amount <= 0) {
            return json("code", ERR_PARAM, "message", "iap_sku and a positive iap_amount are required");
        }
        return json("code", OK, "message", "", "data", json("out_trade_no", "CO" + System.currentTimeMillis() + (nextOrder++),
                "game_id", user.gameId, "iap_sku", p.get("iap_sku"), "iap_amount", amount));
    }

    private JSONObject cashList(Map<String, String> p) {
        if (signedIn(p) == null) {
            return json("code", ERR_TOKEN, "message", "game token is invalid");
        }
        JSONArray list = new JSONArray();
        list.put(json("name", "10 coins", "sku", "coin_10", "amount", 10));
        list.put(json("name", "100 coins", "sku", "coin_100", "amount", 100));
        return json("code", OK, "message", "", "data", json("list", list));
    }

    // ---- passport sign-in

    private JSONObject requestMobileCode(Map<String, String> p) {
        String phone = p.get("phone");
        if (!validPhone(phone)) {
            return error(ERR_PHONE, "phone number is invalid");
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return json("result", OK, "error_msg", "");
    }

    private JSONObject loginByMobileCode(Map<String, String> p) {
        String phone = p.get("phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(p.get("smsCode"))) {
            return error(ERR_SMS_CODE, "sms code is wrong");
        }
        smsCodes.remove(phone);
        return passLogin(p.get("countryCode"), phone);
    }

    private JSONObject quickLogin(Map<String, String> p) {
        Matcher m = CARRIER_PHONE.matcher(str(p.get("token")));
        if (!m.find()) {
            return error(ERR_CARRIER_TOKEN, "carrier token is invalid");
        }
        return passLogin("+86", m.group(1));
    }

    private JSONObject loginByTargetUser(Map<String, String> p) {
        String phone = multiUserTokens.get(p.get("multiUserToken"));
        if (phone == null || !phone.equals(p.get("phone"))) {
            return error(ERR_MULTI_TOKEN, "multi user token is invalid");
        }
        for (Account account : accountsFor(phone)) {
            if (account.userId.equals(p.get("targetUserId"))) {
                multiUserTokens.remove(p.get("multiUserToken"));
                return session(account);
            }
        }
        return error(ERR_MULTI_TOKEN, "target user is not on this phone");
    }

    private JSONObject passLogin(String countryCode, String phone) {
        List<Account> accounts = accountsFor(phone);
        if (accounts.size() == 1) {
            return session(accounts.get(0));
        }
        String token = newToken();
        multiUserTokens.put(token, phone);
        JSONArray infos = new JSONArray();
        for (Account account : accounts) {
            infos.put(json("name", account.name, "headUrl", headUrl(account), "userId", account.userId));
        }
        return json("result", MULTI_USER, "error_msg", "several accounts use this phone",
                "countryCode", str(countryCode), "phone", phone, "multiUserToken", token, "userInfos", infos);
    }

    private JSONObject session(Account account) {
        String st = newToken();
        sessions.put(st, account);
        return json("result", OK, "error_msg", "", SESSION_KEY, st, "userId", account.userId);
    }

    /** The consent page: a signed-in session gets a one-time code, sent to redirect_uri. */
    private Reply authorize(Map<String, String> p) {
        Account account = sessions.get(p.get(SESSION_KEY));
        String redirect = p.get("redirect_uri");
        String query;
        if (account == null) {
            query = "error_code=" + ERR_NOT_SIGNED_IN + "&error_msg=not+signed+in";
        } else {
            String code = newToken();
            authCodes.put(code, account);
            query = "code=" + code;
        }
        Reply reply = new Reply();
        reply.status = 302;
        reply.body = new byte[0];
        reply.location = redirect + (redirect.contains("?") ? "&" : "?") + query + "&state=" + str(p.get("state"));
        return reply;
    }

    /** Every avatar is the same placeholder: one grey-blue pixel. */
    private static Reply head() {
        Reply reply = new Reply();
        reply.type = "image/png";
        reply.body = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOon38eAAOOAe6ssO8/AAAAAElFTkSuQmCC");
        return reply;
    }

    // ---- shared pieces

    private static void attach(GameUser user, Account account) {
        user.account = account;
        if (!account.realName.isEmpty()) {
            user.certificated = true;
            user.adult = Period.between(birthDate(account.idNumber), LocalDate.now()).getYears() >= 18;
            user.realName = account.realName;
        }
    }

    private GameUser newGameUser(String appId) {
        GameUser user = new GameUser();
        user.appId = appId;
        user.gameId = String.valueOf(nextGameId++);
        usersById.put(user.gameId, user);
        user.refreshToken = newToken();
        usersByRefresh.put(user.refreshToken, user);
        return user;
    }

    private GameUser signedIn(Map<String, String> p) {
        GameUser user = usersByToken.get(p.get("game_token"));
        if (user == null || (!empty(p.get("game_id")) && !user.gameId.equals(p.get("game_id")))) {
            return null;
        }
        return user;
    }

    private JSONObject loginBody(GameUser user) {
        user.token = newToken();
        usersByToken.put(user.token, user);
        return json("result", OK, "error_msg", "", "ts", System.currentTimeMillis(),
                "game_id", user.gameId, "game_token", user.token, "token_sign", sign(user.gameId + ":" + user.token),
                "refresh_token", user.refreshToken, "open_id", openId(user),
                "addiction", addiction(user), "certification", certification(user));
    }

    private JSONObject liveBody(GameUser user, Account account, String kind) {
        return json("result", OK, "error_msg", "", "uid", account.userId,
                "service_token", sign(kind + ":" + user.token), "ssecurity", sign(kind + ":" + user.gameId),
                "user_head", headUrl(account), "user_gender", "U", "user_name", account.name);
    }

    private JSONObject addiction(GameUser user) {
        boolean out = !user.adult && user.playLeft <= 0;
        return json("status", out ? 1 : 0, "message", out ? "Play time for today is used up." : "",
                "canClose", !out, "anonymous", user.anonymous);
    }

    private JSONObject certification(GameUser user) {
        String name = user.realName.isEmpty() ? "" : "*" + user.realName.substring(user.realName.length() - 1);
        return json("enabled", !user.anonymous && !realNameToPay, "verified", user.certificated, "restricted", false, "name", name);
    }

    private List<Account> accountsFor(String phone) {
        List<Account> accounts = accountsByPhone.get(phone);
        if (accounts == null) {
            accounts = new ArrayList<>();
            accounts.add(newAccount());
            accountsByPhone.put(phone, accounts);
        }
        return accounts;
    }

    private Account newAccount() {
        Account account = new Account();
        account.userId = String.valueOf(nextAccountId++);
        account.name = "User" + account.userId;
        return account;
    }

    private String userName(GameUser user) {
        return user.account != null ? user.account.name : "Guest" + user.gameId;
    }

    private String openId(GameUser user) {
        return user.account == null ? "" : sign(user.appId + "/" + user.account.userId).substring(0, 24);
    }

    private String headUrl(Account account) {
        return url() + "/head/" + account.userId + ".png";
    }

    private static LocalDate birthDate(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(LocalDate.now()) || birth.getYear() < 1900 ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{5,15}");
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sign(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static JSONObject error(int code, String message) {
        return json("result", code, "error_msg", message);
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            put(object, (String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Reply jsonReply(JSONObject body) {
        return jsonReply(200, body);
    }

    private static Reply jsonReply(int status, JSONObject body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** Cookies, then the query string, then a form or JSON body, into one map; the raw body under "\0body". */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        params.put("\u0000body", body);
        params.put("\u0000remote", exchange.getRemoteAddress().getAddress().getHostAddress());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ((type != null && type.contains("json")) || body.trim().startsWith("{")) {
            try {
                JSONObject object = new JSONObject(body);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, String.valueOf(object.opt(key)));
                }
            } catch (JSONException e) {
                // not a JSON object: only the raw body is kept
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
    }
}
