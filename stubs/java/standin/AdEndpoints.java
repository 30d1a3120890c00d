package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server endpoints for ad configuration: the ad SDK's channel config, position drifts
 * and promoted games (with their APKs), and the host SDK's ad config. Configs are what the tests
 * set here; every reply is built from them and from the request.
 */
public final class AdEndpoints {

    /** Channel id (1 kwai, 2 bytedance, 3 gdt) to the app's id on that channel, in priority order. */
    public static final Map<Integer, String> channels = new ConcurrentHashMap<>();
    /**
     * Position name to its slots, "type:channelId:slotId" joined by ",", in priority order; e.g.
     * "3:2:901,3:3:902".
     */
    public static final Map<String, String> drifts = new ConcurrentHashMap<>();
    /** Names of the promoted games. */
    public static final List<String> promotedGames = new CopyOnWriteArrayList<>();

    private AdEndpoints() {
    }

    static void register(StandInServer server) {
        server.on("/app/ad/drift/config", request -> {
            if (isEmpty(request.param("app_id")) || channels.isEmpty()) {
                return error("no ad channels for app " + request.param("app_id"));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> item : new LinkedHashMap<>(channels).entrySet()) {
                list.put(new JSONObject().put("channel_id", item.getKey()).put("app_id", item.getValue()));
            }
            return ok(new JSONObject().put("channels", list));
        });
        server.on("/app/ad/drift/v2", request -> {
            String position = request.param("position_name");
            String spec = position == null ? null : drifts.get(position);
            if (isEmpty(request.param("app_id")) || spec == null) {
                return error("no drift for position " + position);
            }
            JSONObject configs = new JSONObject();
            for (String slot : spec.split(",")) {
                String[] parts = slot.trim().split(":", 3);
                if (!configs.has(parts[0])) {
                    configs.put(parts[0], new JSONArray());
                }
                configs.getJSONArray(parts[0]).put(new JSONObject().put("channel_id", Integer.parseInt(parts[1])).put("slot_id", parts[2]));
            }
            return ok(new JSONObject().put("configs", configs));
        });
        server.on("/app/ad/promotion/flow", request -> {
            if (isEmpty(request.param("app_id"))) {
                return error("app_id missing");
            }
            int num = request.param("num") == null ? 10 : Integer.parseInt(request.param("num"));
            JSONArray list = new JSONArray();
            for (String name : promotedGames) {
                if (list.length() >= num) {
                    break;
                }
                list.put(new JSONObject().put("app_id", "game_" + name).put("name", name)
                        .put("desc", name + ", a game of " + request.param("app_id"))
                        .put("video_url", "https://cdn.example/ad/video?name=" + name)
                        .put("apk_url", "https://cdn.example/ad/apk?name=" + name)
                        .put("md5", sha256(apk(name))).put("package", "com.example." + name));
            }
            return ok(new JSONObject().put("list", list));
        });
        server.on("/ad/apk", request -> new StandInServer.Reply(200, "application/vnd.android.package-archive",
                apk(request.param("name"))));
        server.on("/app/ad/drift", request -> {
            if (isEmpty(request.param("app_id")) || channels.isEmpty()) {
                return error("no ad config for app " + request.param("app_id"));
            }
            JSONArray priority = new JSONArray();
            for (Integer id : channels.keySet()) {
                priority.put(id);
            }
            return ok(new JSONObject().put("ad_product", priority.getInt(0)).put("ad_priority", priority)
                    .put("ad_drift", new JSONObject().toString()));
        });
    }

    /** The APK of a promoted game: 64 KiB made from its name. */
    static byte[] apk(String name) {
        byte[] seed = ("PK" + name).getBytes(StandardCharsets.UTF_8);
        byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = seed[i % seed.length];
        }
        return apk;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static StandInServer.Reply ok(JSONObject json) throws Exception {
        return StandInServer.Reply.json(json.put("result", 1).toString());
    }

    private static StandInServer.Reply error(String msg) throws Exception {
        return StandInServer.Reply.json(new JSONObject().put("result", 0).put("error_msg", msg).toString());
    }
}
