/*
 * Parses the promoted games of the local fallback ad into one plain record each, with every field
 * read as a string. getLocalADConfigs returns them in array order, and the result is empty when
 * the list array is missing.
 */
package com.kwai.allin.ad.config.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A promoted game of the local fallback ad:
 * {"result":1,"list":[{"app_id","name","desc","icon","cover","video_url","apk_url","md5","package"}]}
 * ("md5" holds the SHA-256 of the APK).
 */
public class LocalADConfig {
    public String appId;
    public String name;
    public String desc;
    public String icon;
    public String cover;
    public String videoUrl;
    public String apkUrl;
    public String md5;
    public String packageName;

    public static List<LocalADConfig> getLocalADConfigs(JSONObject json) {
        List<LocalADConfig> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            if (item == null) {
                continue;
            }
            LocalADConfig config = new LocalADConfig();
            // optString returns "" for a missing key, so every field is non-null after parsing;
            // e.g. an entry with only a name gives "" for all the others.
            config.appId = item.optString("app_id");
            config.name = item.optString("name");
            config.desc = item.optString("desc");
            config.icon = item.optString("icon");
            config.cover = item.optString("cover");
            config.videoUrl = item.optString("video_url");
            config.apkUrl = item.optString("apk_url");
            config.md5 = item.optString("md5");
            config.packageName = item.optString("package");
            list.add(config);
        }
        return list;
    }
}
