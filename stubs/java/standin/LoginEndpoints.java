/*
 * Each handler reads query, form or JSON parameters, checks them against the static in-memory maps
 * and answers with JSON whose result is 1 on success, or an error code with error_msg. On the
 * passport side, an SMS code, a carrier token or a multi-account pick becomes a session. A session
 * cookie or a device id then becomes a one-time code in authCodes. The game side redeems such a
 * code once, removing it, and gets back an Account holding game and refresh tokens; valid() checks
 * those tokens for logout, bind, user info and the live grants. No state is persisted, and codes,
 * sessions and tokens stay valid until one of these removals.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server endpoints for the passport (SMS code, phone and one-click login, multi-account
 * pick, H5 authorization, the companion app's authorization) and the game account server (guest,
 * code login, token refresh, logout, bind, user info, user center page, live grants). State is in
 * memory: passport users, SMS codes, sessions, one-time authorization codes, game accounts and
 * their tokens, live grants.
 */
public final class LoginEndpoints {

    /** A passport user. */
    public static final class User {
        public final String userId;
        public final String phone;
        public final String name;
        public volatile boolean certificated;
        public volatile boolean adult = true;

        User(String userId, String phone, String name) {
            this.userId = userId;
            this.phone = phone;
            this.name = name;
        }
    }

    /** A game account of an app: a guest one, or one tied to a passport user. */
    public static final class Account {
        public final String appId;
        public final String gameId;
        public volatile String userId;
        public volatile String gameToken;
        public volatile String refreshToken;
        public volatile boolean loggedOut;

        Account(String appId, String gameId) {
            this.appId = appId;
            this.gameId = gameId;
        }

        public boolean isTourist() {
            return userId == null;
        }
    }

    /** Passport users by user id. */
    public static final Map<String, User> users = new ConcurrentHashMap<>();
    /** The last SMS code sent to each phone number (what the phone would receive). */
    public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Passport sessions (kuaishou.oauth_st) → user id. */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Multi-account tokens → phone number. */
    public static final Map<String, String> multiUserTokens = new ConcurrentHashMap<>();
    /** One-time authorization codes → user id. */
    public static final Map<String, String> authCodes = new ConcurrentHashMap<>();
    /** Game accounts by game id. */
    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Live grants by "live:" or "watch:" + game id → the grant's fields. */
    public static final Map<String, JSONObject> liveGrants = new ConcurrentHashMap<>();
    /** App ids whose server asks for real-name certification of uncertificated users. */
    public static final Set<String> certificationRequired = ConcurrentHashMap.newKeySet();
    /** Game ids logged out, in order. */
    public static final List<String> logouts = new CopyOnWriteArrayList<>();

    private static final SecureRandom random = new SecureRandom();
    private static final AtomicLong ids = new AtomicLong(100000);

    private LoginEndpoints() {
    }

    static void register(StandInServer server) {
        server.on("/pass/kuaishou/sms/requestMobileCode", request -> {
            String phone = request.param("phone");
            if (phone == null || !phone.matches("1\\d{10}")) {
                return error(100110002, "手机号格式错误");
            }
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return ok(new JSONObject());
        });
        server.on("/pass/kuaishou/login/mobileCode", request -> {
            String phone = request.param("phone");
            String code = request.param("smsCode");
            if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
                return error(100110010, "验证码错误");
            }
            smsCodes.remove(phone);
            List<User> bound = usersOf(phone);
            if (bound.isEmpty() && "true".equals(request.param("createId"))) {
                bound.add(newUser(phone));
            }
            if (bound.isEmpty()) {
                return error(100110020, "用户不存在");
            }
            if (bound.size() > 1) {
                String token = token("mut");
                multiUserTokens.put(token, phone);
                JSONArray infos = new JSONArray();
                for (User user : bound) {
                    infos.put(new JSONObject().put("name", user.name).put("headUrl", "").put("userId", user.userId));
                }
                return StandInServer.Reply.json(new JSONObject().put("result", 100110031)
                        .put("countryCode", request.param("countryCode")).put("phone", phone)
                        .put("multiUserToken", token).put("userInfos", infos).toString());
            }
            return session(bound.get(0));
        });
        server.on("/pass/kuaishou/login/multiUserToken", request -> {
            String phone = multiUserTokens.get(String.valueOf(request.param("multiUserToken")));
            User user = users.get(String.valueOf(request.param("targetUserId")));
            if (phone == null || user == null || !phone.equals(user.phone)) {
                return error(100110040, "账号选择无效");
            }
            multiUserTokens.remove(request.param("multiUserToken"));
            return session(user);
        });
        server.on("/pass/kuaishou/login/quick", request -> {
            // The carrier's token names the SIM's number: <operator>:<carrier app id>:<number>.
            String[] parts = String.valueOf(request.param("token")).split(":");
            String operator = "1".equals(request.param("type")) ? "cmcc" : "2".equals(request.param("type")) ? "cucc" : "ctcc";
            if (parts.length != 3 || !parts[0].equals(operator) || !parts[2].matches("\\+?\\d{7,15}")) {
                return error(100110050, "一键登录凭证无效");
            }
            String phone = parts[2].replaceFirst("^\\+?86", "");
            List<User> bound = usersOf(phone);
            return session(bound.isEmpty() ? newUser(phone) : bound.get(0));
        });
        server.on("/oauth2/authorize", request -> {
            // The H5 authorization page: with a passport session cookie the browser is sent on to
            // redirect_uri with a one-time code, otherwise with an error.
            String redirect = request.param("redirect_uri");
            String userId = sessions.get(cookie(request, "kuaishou.oauth_st"));
            String target;
            if (redirect == null) {
                return new StandInServer.Reply(400, "text/plain", "redirect_uri missing".getBytes(StandardCharsets.UTF_8));
            } else if (userId == null || request.param("app_id") == null) {
                target = redirect + "?error_code=100110060&error_msg=not_login";
            } else {
                target = redirect + "?code=" + code(userId) + "&state=" + request.param("state");
            }
            String html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"></head>"
                    + "<body><a id=\"authorize\" href=\"" + target + "\">授权</a></body></html>";
            return new StandInServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        server.on("/oauth2/app_authorize", request -> {
            // The companion app's server: a code for the app's signed-in user (one per device).
            String device = request.param("did");
            if (device == null || request.param("app_id") == null) {
                return error(100110070, "app_id or did missing");
            }
            String userId = "app_" + device;
            if (!users.containsKey(userId)) {
                users.put(userId, new User(userId, null, "app user " + device.substring(0, Math.min(6, device.length()))));
            }
            return ok(new JSONObject().put("code", code(userId)));
        });

        server.on("/game/anonymous", request -> {
            String appId = request.param("app_id");
            if (appId == null) {
                return error(100200100, "app_id missing");
            }
            Account account = newAccount(appId);
            return loginReply(account, true);
        });
        server.on("/game/login", request -> {
            String appId = request.param("app_id");
            String userId = authCodes.remove(String.valueOf(bodyParam(request, "code")));
            if (appId == null || userId == null) {
                return error(100202000, "授权码无效");
            }
            Account account = accountOf(appId, userId);
            boolean newUser = account == null;
            if (newUser) {
                account = newAccount(appId);
                account.userId = userId;
            } else {
                account.gameToken = token("gt");
                account.loggedOut = false;
            }
            return loginReply(account, newUser);
        });
        server.on("/game/refresh_token", request -> {
            Account account = accounts.get(String.valueOf(request.param("game_id")));
            if (account == null || account.loggedOut || !String.valueOf(request.param("refresh_token")).equals(account.refreshToken)
                    || !account.appId.equals(request.param("app_id"))) {
                return error(100201001, "");
            }
            account.gameToken = token("gt");
            JSONObject reply = new JSONObject().put("game_token", account.gameToken)
                    .put("token_sign", sign(account)).put("ts", System.currentTimeMillis());
            putCertification(reply, account);
            return ok(reply);
        });
        server.on("/game/logout", request -> {
            Account account = valid(request);
            if (account == null) {
                return error(100201001, "");
            }
            account.loggedOut = true;
            account.gameToken = null;
            logouts.add(account.gameId);
            return ok(new JSONObject());
        });
        server.on("/game/bind", request -> {
            Account account = valid(request);
            String userId = authCodes.remove(String.valueOf(bodyParam(request, "code")));
            if (account == null) {
                return error(100201001, "");
            } else if (userId == null) {
                return error(100202000, "授权码无效");
            } else if (!account.isTourist()) {
                return error(100201101, "");
            } else if (accountOf(account.appId, userId) != null) {
                return error(100201102, "");
            }
            account.userId = userId;
            JSONObject reply = new JSONObject();
            putCertification(reply, account);
            return ok(reply);
        });
        server.on("/game/user_info", request -> {
            Account account = valid(request);
            if (account == null) {
                return error(100201001, "");
            }
            User user = account.userId == null ? null : users.get(account.userId);
            return ok(new JSONObject().put("game_id", account.gameId)
                    .put("user_name", user == null ? "游客" + account.gameId : user.name)
                    .put("ks_openid", user == null ? "" : "open_" + user.userId)
                    .put("certificated", user != null && user.certificated)
                    .put("adult", user != null && user.adult));
        });
        server.on("/game/user_center", request -> {
            Account account = valid(request);
            String body;
            if (account == null) {
                body = "<html><body><p id=\"error\">登录已失效</p></body></html>";
            } else {
                User user = account.userId == null ? null : users.get(account.userId);
                body = "<html><body><h1 id=\"user_name\">" + (user == null ? "游客" + account.gameId : user.name)
                        + "</h1><p id=\"game_id\">" + account.gameId + "</p>"
                        + ("1".equals(request.param("account_switch")) ? "<a id=\"switch\">切换账号</a>" : "")
                        + "</body></html>";
            }
            return new StandInServer.Reply(200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        });
        for (final String kind : new String[]{"live", "watch-live"}) {
            final String key = kind.equals("live") ? "live:" : "watch:";
            server.on("/game/" + kind + "/token", request -> {
                Account account = valid(request);
                if (account == null) {
                    return error(100201001, "");
                }
                JSONObject grant = liveGrants.get(key + account.gameId);
                return grant == null ? error(100200200, "") : ok(new JSONObject(grant.toString()));
            });
            server.on("/game/" + kind + "/auth", request -> {
                Account account = valid(request);
                String userId = authCodes.remove(String.valueOf(bodyParam(request, "code")));
                if (account == null) {
                    return error(100201001, "");
                } else if (userId == null) {
                    return error(100202000, "授权码无效");
                }
                User user = users.get(userId);
                JSONObject grant = new JSONObject().put("uid", userId).put("service_token", token("st"))
                        .put("ssecurity", token("ss")).put("user_head", "").put("user_gender", "U")
                        .put("user_name", user == null ? userId : user.name);
                liveGrants.put(key + account.gameId, grant);
                return ok(new JSONObject(grant.toString()));
            });
        }
    }

    private static StandInServer.Reply loginReply(Account account, boolean newUser) throws Exception {
        JSONObject reply = new JSONObject().put("game_id", account.gameId).put("game_token", account.gameToken)
                .put("token_sign", sign(account)).put("new_user", newUser)
                .put("refresh_token", account.refreshToken).put("ts", System.currentTimeMillis());
        putCertification(reply, account);
        return ok(reply);
    }

    /** The certification step, when the app asks for it and the account's user hasn't done it. */
    private static void putCertification(JSONObject reply, Account account) throws Exception {
        User user = account.userId == null ? null : users.get(account.userId);
        if (user != null && !user.certificated && certificationRequired.contains(account.appId)) {
            reply.put("certification", new JSONObject().put("certificate", true)
                    .put("message", "根据国家规定，游戏用户需要进行实名认证").put("canClose", true));
        }
    }

    /** The account whose game token the request carries (query or form), or null. */
    private static Account valid(StandInServer.Request request) {
        Account account = accounts.get(String.valueOf(request.param("game_id")));
        if (account == null || account.loggedOut || account.gameToken == null
                || !account.gameToken.equals(request.param("game_token"))) {
            return null;
        }
        return account;
    }

    private static Account newAccount(String appId) {
        Account account = new Account(appId, String.valueOf(ids.incrementAndGet()));
        account.gameToken = token("gt");
        account.refreshToken = token("rt");
        accounts.put(account.gameId, account);
        return account;
    }

    private static Account accountOf(String appId, String userId) {
        for (Account account : accounts.values()) {
            if (account.appId.equals(appId) && userId.equals(account.userId)) {
                return account;
            }
        }
        return null;
    }

    private static List<User> usersOf(String phone) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                list.add(user);
            }
        }
        return list;
    }

    private static User newUser(String phone) {
        String userId = String.valueOf(ids.incrementAndGet());
        User user = new User(userId, phone, "用户" + phone.substring(phone.length() - 4));
        users.put(userId, user);
        return user;
    }

    private static StandInServer.Reply session(User user) throws Exception {
        String st = token("st");
        sessions.put(st, user.userId);
        return ok(new JSONObject().put("kuaishou.oauth_st", st).put("userId", user.userId));
    }

    private static String code(String userId) {
        String code = token("code");
        authCodes.put(code, userId);
        return code;
    }

    private static String sign(Account account) {
        return Integer.toHexString((account.gameId + account.gameToken).hashCode());
    }

    private static String token(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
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

    /** A field of a JSON body, or a query/form parameter. */
    private static String bodyParam(StandInServer.Request request, String name) {
        if (request.param(name) != null) {
            return request.param(name);
        }
        try {
            return request.body.isEmpty() ? null : new JSONObject(request.body).optString(name, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static StandInServer.Reply ok(JSONObject reply) throws Exception {
        return StandInServer.Reply.json(reply.put("result", 1).toString());
    }

    private static StandInServer.Reply error(int code, String msg) throws Exception {
        return StandInServer.Reply.json(new JSONObject().put("result", code).put("error_msg", msg).toString());
    }
}
