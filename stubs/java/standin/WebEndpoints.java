package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server endpoints for the web views, feedback and upgrade downloads: the published app
 * version ({@code /app/channel/version}), the APK it names ({@code /app/channel/apk}) and whether
 * a feedback reply is unread ({@code /game/feedback/has-new}) and the texts that explain the
 * permissions the SDK asks for ({@code /game/permissions}).
 */
public final class WebEndpoints {

    /** A version published for an app id: what the version endpoint offers and the APK it serves. */
    public static final class Release {
        public final String packageName;
        public final int versionCode;
        public final String versionName;
        public final String description;
        public final boolean force;
        public final byte[] apk;

        public Release(String packageName, int versionCode, String versionName, String description, boolean force, byte[] apk) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.description = description;
            this.force = force;
            this.apk = apk;
        }
    }

    /** The latest release per app id; tests publish into it. */
    public static final Map<String, Release> releases = new ConcurrentHashMap<>();

    /** Device ids (the request's {@code device-id} header) whose user has an unread feedback reply. */
    public static final Map<String, Boolean> unreadReplies = new ConcurrentHashMap<>();

    /** Why each permission is asked for, per app id; an app without its own texts gets {@link #DEFAULT_APP}'s. */
    public static final Map<String, Map<String, String>> permissionHints = new ConcurrentHashMap<>();

    /** The key of the texts every app gets unless it has its own. */
    public static final String DEFAULT_APP = "";

    static {
        Map<String, String> hints = new LinkedHashMap<>();
        hints.put("android.permission.READ_PHONE_STATE", "电话状态权限：用于识别设备，保障账号安全");
        hints.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储权限：用于下载新版本和上传反馈图片");
        hints.put("android.permission.READ_EXTERNAL_STORAGE", "读取存储权限：用于选择要上传的图片");
        hints.put("android.permission.CAMERA", "相机权限：用于拍摄要上传的图片");
        permissionHints.put(DEFAULT_APP, hints);
    }

    private WebEndpoints() {
    }

    static void register(final StandInServer server) {
        server.on("/app/channel/version", request -> {
            String appId = request.param("app_id");
            Release release = appId == null ? null : releases.get(appId);
            JSONObject reply = new JSONObject();
            if (release == null) {
                return StandInServer.Reply.json(reply.put("result", 0).put("error_msg", "no release for app " + appId).toString());
            }
            reply.put("result", 1)
                    .put("package", release.packageName)
                    .put("latest_version_code", release.versionCode)
                    .put("latest_version_name", release.versionName)
                    .put("description", release.description)
                    .put("force_update", release.force)
                    .put("download_url", server.base() + "/app/channel/apk?app_id=" + appId + "&version=" + release.versionCode)
                    .put("file_size", release.apk.length)
                    .put("checksum", md5(release.apk));
            return StandInServer.Reply.json(reply.toString());
        });
        server.on("/app/channel/apk", request -> {
            Release release = releases.get(String.valueOf(request.param("app_id")));
            if (release == null || !String.valueOf(release.versionCode).equals(request.param("version"))) {
                return new StandInServer.Reply(404, "text/plain", "no such apk".getBytes(StandardCharsets.UTF_8));
            }
            return new StandInServer.Reply(200, "application/vnd.android.package-archive", release.apk);
        });
        server.on("/game/feedback/has-new", request -> {
            String deviceId = request.header("device-id");
            boolean hasNew = deviceId != null && Boolean.TRUE.equals(unreadReplies.get(deviceId));
            return StandInServer.Reply.json(new JSONObject().put("result", 1).put("has_new", hasNew).toString());
        });
        server.on("/game/permissions", WebEndpoints::permissions);
    }

    private static StandInServer.Reply permissions(StandInServer.Request request) throws Exception {
        String appId = request.param("app_id");
        Map<String, String> hints = appId != null && permissionHints.containsKey(appId)
                ? permissionHints.get(appId) : permissionHints.get(DEFAULT_APP);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> hint : hints.entrySet()) {
            list.put(new JSONObject().put("code", hint.getKey()).put("desc", hint.getValue()));
        }
        return StandInServer.Reply.json(new JSONObject().put("permissions", list).toString());
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
