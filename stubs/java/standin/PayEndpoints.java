/*
 * Registers handlers on the given server that read and change the public static maps, so tests can
 * set state beforehand and inspect it afterwards. Most handlers find the caller's account through
 * game_id and game_token, taken from the Cookie header when it names game_id and from parameters
 * otherwise, and match them against LoginEndpoints. An order is signed with a SHA-256 hex digest
 * of its biz_content, merchant id and creation time, and the gateway only finds it if sign,
 * merchant_id and timestamp all equal the stored values. Certification accepts a name of 2 to 10
 * CJK characters and an ID number that passes its check character or has 15 digits, then marks the
 * user as certificated and sets whether they are adult. User status combines the log-upload flag
 * kept by CoreEndpoints with an addiction entry looked up by game id, then by app id, and
 * otherwise derived from the user. The two order endpoints report errors as code and message,
 * while every other endpoint uses result and error_msg.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server endpoints for billing (order create, order query, the pay gateway), cash
 * (withdraw, withdraw list), real-name certification (verify, reward config) and anti-addiction
 * (user status). Billing answers unpaid: an order is created unpaid and nothing here marks it
 * paid; only test code may change an order's {@link Order#status}. Game accounts and passport
 * users are those of {@link LoginEndpoints}.
 */
public final class PayEndpoints {

    /** Order states as the order query answers them: 2 and 3 are paid. */
    public static final int UNPAID = 1;
    public static final int PAID = 2;

    /** An order of the billing server. */
    public static final class Order {
        public final String tradeNo;
        public final String appId;
        public final String gameId;
        public final String productId;
        public final int money;
        public final String bizContent;
        public final String merchantId;
        public final long timestamp;
        public final String sign;
        public volatile int status = UNPAID;

        Order(String tradeNo, String appId, String gameId, String productId, int money, String bizContent,
              String merchantId, long timestamp, String sign) {
            this.tradeNo = tradeNo;
            this.appId = appId;
            this.gameId = gameId;
            this.productId = productId;
            this.money = money;
            this.bizContent = bizContent;
            this.merchantId = merchantId;
            this.timestamp = timestamp;
            this.sign = sign;
        }
    }

    /** Orders by trade number (out_trade_no / allin_trade_no). */
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Withdrawals per game id: {withdraw_id, amount, status}. */
    public static final Map<String, List<JSONObject>> withdrawals = new ConcurrentHashMap<>();
    /** Certification rewards per app id (entries {id, name, icon}); none unless set. */
    public static final Map<String, JSONArray> certRewards = new ConcurrentHashMap<>();
    /**
     * Anti-addiction status per game id, or per app id for every user of the app (the keys of the
     * user-status "addiction" action). Unset: minors that are certificated get a play limit, all
     * others play normally.
     */
    public static final Map<String, JSONObject> addiction = new ConcurrentHashMap<>();

    private static final String[] ORDER_KEYS = {"channel_id", "game_id", "product_id", "money", "notify_url", "sign"};
    private static final AtomicLong tradeNos = new AtomicLong(1000);

    private PayEndpoints() {
    }

    static void register(StandInServer server) {
        server.on("/api/order", request -> {
            String appId = request.param("app_id");
            for (String key : ORDER_KEYS) {
                if (empty(request.form.get(key))) {
                    return payError(3011, "missing " + key);
                }
            }
            if (empty(appId) || !request.form.get("money").matches("[1-9]\\d{0,8}")) {
                return payError(3011, empty(appId) ? "missing app_id" : "bad money");
            }
            String tradeNo = "T" + tradeNos.incrementAndGet();
            String biz = new JSONObject().put("out_trade_no", tradeNo).put("product_id", request.form.get("product_id"))
                    .put("money", request.form.get("money")).put("game_id", request.form.get("game_id")).toString();
            String merchant = "m" + appId;
            long time = System.currentTimeMillis();
            Order order = new Order(tradeNo, appId, request.form.get("game_id"), request.form.get("product_id"),
                    Integer.parseInt(request.form.get("money")), biz, merchant, time, sign(biz + merchant + time));
            orders.put(tradeNo, order);
            String data = new JSONObject().put("biz_content", biz).put("merchant_id", merchant).put("timestamp", time)
                    .put("sign", order.sign).put("version", "1.0").put("format", "JSON").toString();
            return StandInServer.Reply.json(new JSONObject().put("code", 1).put("data", data).toString());
        });
        server.on("/rest/w/game/center/pay/ip", request -> {
            // The server listens on the loopback only, so that is where every caller is.
            String forwarded = request.header("X-Forwarded-For");
            return ok(new JSONObject().put("ip", forwarded == null ? "127.0.0.1" : forwarded.split(",")[0].trim()));
        });
        server.on("/api/order/query", request -> {
            Order order = orders.get(String.valueOf(request.param("allin_trade_no")));
            if (order == null || !order.appId.equals(request.param("app_id"))) {
                return payError(3012, "order not found");
            }
            return StandInServer.Reply.json(new JSONObject().put("code", 1)
                    .put("data", new JSONObject().put("status", order.status)).toString());
        });
        server.on("/game/pay/gateway", request -> {
            // The order is what the gateway signed at creation; its state is the billing state.
            Order order = null;
            try {
                order = orders.get(new JSONObject(String.valueOf(request.param("biz_content"))).optString("out_trade_no"));
            } catch (Exception ignored) {
            }
            if (order == null) {
                return error(4004, "order not found");
            }
            if (!order.sign.equals(request.param("sign")) || !order.merchantId.equals(request.param("merchant_id"))
                    || !String.valueOf(order.timestamp).equals(request.param("timestamp"))) {
                return error(4001, "sign error");
            }
            return ok(new JSONObject().put("out_trade_no", order.tradeNo).put("provider", "gateway")
                    .put("status", order.status));
        });
        server.on("/game/certificate/verify", request -> {
            LoginEndpoints.Account account = account(request);
            if (account == null) {
                return error(100201001, "登录已失效");
            }
            LoginEndpoints.User user = account.userId == null ? null : LoginEndpoints.users.get(account.userId);
            if (user == null) {
                return error(100300102, "游客不支持实名认证");
            }
            String name = String.valueOf(request.param("real_name"));
            String id = String.valueOf(request.param("id_number")).toUpperCase(Locale.ROOT);
            Calendar birth = birthday(id);
            if (!name.matches("[\\u4e00-\\u9fa5]{2,10}") || birth == null) {
                return error(100300103, "姓名与身份证号不匹配");
            }
            Calendar adultDay = (Calendar) birth.clone();
            adultDay.add(Calendar.YEAR, 18);
            user.adult = !adultDay.after(Calendar.getInstance());
            user.certificated = true;
            return ok(new JSONObject());
        });
        server.on("/game/gift-pack/activity/config", request -> {
            if (account(request) == null) {
                return error(100201001, "登录已失效");
            }
            JSONArray rewards = certRewards.get(String.valueOf(request.param("app_id")));
            return ok(new JSONObject().put("cert_activity_config", rewards == null ? new JSONArray() : rewards));
        });
        server.on("/game/user-status", request -> {
            // The core's answer (upload_log) plus the addiction action for the user or the app.
            String appId = request.param("app_id");
            if (empty(appId)) {
                return error(2001, "app_id missing");
            }
            boolean upload = CoreEndpoints.logUploadWanted.contains(appId);
            JSONObject actions = new JSONObject().put("upload_log",
                    new JSONObject().put("need_upload", upload).put("force_upload", upload));
            JSONObject status = addictionOf(appId, cookie(request, "game_id"));
            if (status != null) {
                actions.put("addiction", status);
            }
            return StandInServer.Reply.json(new JSONObject().put("result", 1).put("interval", 300000)
                    .put("actions", actions).toString());
        });
        server.on("/game/cash/withdraw", request -> {
            LoginEndpoints.Account account = account(request);
            if (account == null) {
                return error(100201001, "登录已失效");
            }
            String id = request.param("withdraw_id");
            String amount = String.valueOf(request.param("amount"));
            if (empty(id) || !amount.matches("[1-9]\\d{0,8}")) {
                return error(100400001, "提现参数错误");
            }
            List<JSONObject> list = withdrawals.computeIfAbsent(account.gameId, k -> new CopyOnWriteArrayList<>());
            for (JSONObject done : list) {
                if (id.equals(done.optString("withdraw_id"))) {
                    return error(100400002, "重复提现");
                }
            }
            list.add(new JSONObject().put("withdraw_id", id).put("amount", Integer.parseInt(amount)).put("status", "done"));
            return ok(new JSONObject().put("wx_app_id", "wx" + account.appId));
        });
        server.on("/game/cash/list", request -> {
            LoginEndpoints.Account account = account(request);
            if (account == null) {
                return error(100201001, "登录已失效");
            }
            List<JSONObject> list = withdrawals.get(account.gameId);
            return ok(new JSONObject().put("records", list == null ? new JSONArray() : new JSONArray(list)));
        });
    }

    private static JSONObject addictionOf(String appId, String gameId) throws Exception {
        if (gameId != null && addiction.containsKey(gameId)) {
            return addiction.get(gameId);
        }
        if (addiction.containsKey(appId)) {
            return addiction.get(appId);
        }
        LoginEndpoints.Account account = gameId == null ? null : LoginEndpoints.accounts.get(gameId);
        LoginEndpoints.User user = account == null || account.userId == null ? null : LoginEndpoints.users.get(account.userId);
        if (user != null && user.certificated && !user.adult) {
            return new JSONObject().put("status", 2).put("canClose", false).put("message", "未成年人今日游戏时间已用完");
        }
        return account == null ? null : new JSONObject().put("status", 0).put("remind_status", 0);
    }

    /** The logged-in account the request names (game_id and game_token as cookie or parameter). */
    private static LoginEndpoints.Account account(StandInServer.Request request) {
        String gameId = cookie(request, "game_id");
        String token = cookie(request, "game_token");
        if (gameId == null) {
            gameId = request.param("game_id");
            token = request.param("game_token");
        }
        LoginEndpoints.Account account = gameId == null ? null : LoginEndpoints.accounts.get(gameId);
        if (account == null || account.loggedOut || account.gameToken == null || !account.gameToken.equals(token)) {
            return null;
        }
        return account;
    }

    /** The birthday of a valid 18-digit (with its check character) or 15-digit ID number, else null. */
    private static Calendar birthday(String id) {
        String date;
        if (id.matches("\\d{17}[0-9X]")) {
            int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (id.charAt(i) - '0') * weights[i];
            }
            if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
                return null;
            }
            date = id.substring(6, 14);
        } else if (id.matches("\\d{15}")) {
            date = "19" + id.substring(6, 12);
        } else {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
            format.setLenient(false);
            Calendar birth = Calendar.getInstance();
            birth.setTime(format.parse(date));
            return birth.after(Calendar.getInstance()) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    private static String cookie(StandInServer.Request request, String name) {
        String header = request.header("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String sign(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + text).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static StandInServer.Reply ok(JSONObject reply) throws Exception {
        return StandInServer.Reply.json(reply.put("result", 1).toString());
    }

    private static StandInServer.Reply error(int code, String msg) throws Exception {
        return StandInServer.Reply.json(new JSONObject().put("result", code).put("error_msg", msg).toString());
    }

    private static StandInServer.Reply payError(int code, String msg) throws Exception {
        return StandInServer.Reply.json(new JSONObject().put("code", code).put("message", msg).toString());
    }
}
