package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server endpoints for the SDK core and its background tasks: game options, A/B config,
 * device and identifier reports, file upload and log record, monitor upload, push register and pay
 * behaviour. (User status, user info and the ad config are answered by PayEndpoints,
 * LoginEndpoints and AdEndpoints.) State is kept per app id (the
 * request's {@code app_id}) and device id (the {@code device-id} header).
 */
public final class CoreEndpoints {

    /** Game options per app id (what /game/options answers besides result); made on first ask. */
    public static final Map<String, JSONObject> options = new ConcurrentHashMap<>();
    /** A/B config per app id: key → {value, policy}. */
    public static final Map<String, JSONObject> abConfigs = new ConcurrentHashMap<>();
    /** App ids whose devices are asked (user-status action upload_log, answered in PayEndpoints) to upload their logs. */
    public static final Set<String> logUploadWanted = ConcurrentHashMap.newKeySet();
    /** Uploaded files by the path the upload answered. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Log paths recorded by /game/log, per app id. */
    public static final Map<String, List<String>> logs = new ConcurrentHashMap<>();
    /** Monitor records received. */
    public static final List<JSONObject> monitorRecords = new CopyOnWriteArrayList<>();
    /** Device reports per device id. */
    public static final Map<String, AtomicInteger> deviceReports = new ConcurrentHashMap<>();
    /** Identifier uploads (imei/oaid digests) per app id. */
    public static final Map<String, JSONObject> identifiers = new ConcurrentHashMap<>();
    /** Push tokens per game id. */
    public static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Pay behaviour reports received. */
    public static final List<JSONObject> payBehaviors = new CopyOnWriteArrayList<>();

    private static final AtomicInteger uploadCount = new AtomicInteger();

    private CoreEndpoints() {
    }

    static void register(final StandInServer server) {
        server.on("/game/options", request -> {
            String appId = request.param("app_id");
            if (empty(appId)) {
                return error(2001, "app_id missing");
            }
            JSONObject reply = new JSONObject(optionsOf(appId).toString());
            return StandInServer.Reply.json(reply.put("result", 1).toString());
        });
        server.on("/game/abtest/client_conf/all", request -> {
            String appId = request.param("app_id");
            if (empty(appId)) {
                return error(2001, "app_id missing");
            }
            JSONObject config = abConfigs.get(appId);
            return StandInServer.Reply.json(new JSONObject().put("result", 1)
                    .put("config", config == null ? new JSONObject() : config).toString());
        });
        server.on("/game/report", request -> {
            String deviceId = request.header("device-id");
            if (empty(deviceId)) {
                return error(2001, "device-id missing");
            }
            AtomicInteger count = deviceReports.computeIfAbsent(deviceId, k -> new AtomicInteger());
            // retention: how many earlier reports this device made (0 on its first)
            return StandInServer.Reply.json(new JSONObject().put("result", 1).put("retention", count.getAndIncrement()).toString());
        });
        server.on("/app/ad/active", request -> {
            String appId = request.param("app_id");
            JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
            if (empty(appId) || (!body.has("imei") && !body.has("oaid"))) {
                return new StandInServer.Reply(400, "application/json", error(2001, "app_id or identifier missing").body);
            }
            identifiers.put(appId, body);
            return StandInServer.Reply.json(new JSONObject().put("result", 1).toString());
        });
        server.on("/game/upload", request -> {
            String appId = request.param("app_id");
            String type = request.header("Content-Type");
            int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
            if (empty(appId) || boundaryAt < 0) {
                return error(2001, "app_id or multipart body missing");
            }
            String boundary = "--" + type.substring(boundaryAt + 9).replace("\"", "");
            String raw = new String(request.raw, StandardCharsets.ISO_8859_1);
            int fileNameAt = raw.indexOf("filename=\"");
            if (fileNameAt < 0) {
                return error(2002, "no file part");
            }
            String fileName = raw.substring(fileNameAt + 10, raw.indexOf('"', fileNameAt + 10));
            int start = raw.indexOf("\r\n\r\n", fileNameAt) + 4;
            int end = raw.indexOf("\r\n" + boundary, start);
            String path = appId + "/" + uploadCount.incrementAndGet() + "_" + fileName;
            files.put(path, raw.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
            return StandInServer.Reply.json(new JSONObject().put("result", 1)
                    .put("url_prefix", server.base() + "/files/").put("file_path", path).toString());
        });
        server.on("/game/log", request -> {
            String appId = request.param("app_id");
            String path = new JSONObject(request.body.isEmpty() ? "{}" : request.body).optString("log_file_path");
            if (empty(appId) || !files.containsKey(path)) {
                return error(2003, "no uploaded file " + path);
            }
            logs.computeIfAbsent(appId, k -> new CopyOnWriteArrayList<>()).add(path);
            logUploadWanted.remove(appId);
            return StandInServer.Reply.json(new JSONObject().put("result", 1).toString());
        });
        server.on("/rest/gamecloud/gw/monitor", request -> {
            JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
            JSONArray infos = body.optJSONArray("monitorInfos");
            if (infos == null || empty(body.optString("deviceId"))) {
                return StandInServer.Reply.json(new JSONObject().put("status", 1).put("message", "monitorInfos or deviceId missing").toString());
            }
            for (int i = 0; i < infos.length(); i++) {
                monitorRecords.add(infos.getJSONObject(i));
            }
            return StandInServer.Reply.json(new JSONObject().put("status", 0).toString());
        });
        server.on("/game/push/register", request -> {
            JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
            if (empty(body.optString("token")) || empty(body.optString("game_id"))) {
                return error(2001, "token or game_id missing");
            }
            pushTokens.put(body.getString("game_id"), body.getString("token"));
            return StandInServer.Reply.json(new JSONObject().put("result", 1).toString());
        });
        server.on("/app/ad/action/pay", request -> {
            JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
            if (!body.has("purchase_amount")) {
                return error(2001, "purchase_amount missing");
            }
            payBehaviors.add(body);
            return StandInServer.Reply.json(new JSONObject().put("result", 1).toString());
        });
    }

    /** The options of an app: on first ask, the features the SDK's tasks use are switched on. */
    private static JSONObject optionsOf(String appId) {
        return options.computeIfAbsent(appId, k -> {
            try {
                return new JSONObject().put("abtest_enable", true).put("feedback_enable", true)
                        .put("identifier_collection", true).put("privacy_remind", false)
                        .put("enable_cert_activity", false).put("live_mode", 0).put("hardware_decoding", false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static StandInServer.Reply error(int code, String message) throws Exception {
        return StandInServer.Reply.json(new JSONObject().put("result", code).put("error_msg", message).toString());
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
