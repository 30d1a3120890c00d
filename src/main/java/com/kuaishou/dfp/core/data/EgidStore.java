/*
 * save is the only writer. Under the instance lock it merges one app id's EGID into the map read
 * back from preferences. It then writes the merged JSON to preferences with a timestamp, to
 * EnvStorage under k_w_o_d_com_kw, and to kw_egid in the files dir. The readers go by DfpConfig's
 * current app id: getEgid looks in preferences, getCachedPair wraps that value with a staleness
 * flag, and getEgidFromFile returns the file's raw text for parseEgidMap to turn into a map.
 */
package com.kuaishou.dfp.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.kuaishou.dfp.env.EnvStorage;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the EGIDs live: per app id in preferences, in the shared env storage and in a file, each as
 * a JSON map of app id to EGID. The copy in preferences is refetched once it is a day old.
 */
public class EgidStore {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long MAX_AGE = 86400000L;
    private static final String FILE_NAME = "kw_egid";
    private static EgidStore sInstance;
    private final Context context;
    private final SharedPreferences prefs;

    private EgidStore(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("dfp_egid", Context.MODE_PRIVATE);
    }

    public static synchronized EgidStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EgidStore(context);
        }
        return sInstance;
    }

    /**
     * first: (whether to fetch again, why); second: holds the cached EGID of this app under
     * "cache_e". Null when nothing is cached.
     */
    public Pair getCachedPair() {
        String egid = getEgid();
        if (TextUtils.isEmpty(egid)) {
            return null;
        }
        ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();
        cache.put("cache_e", egid);
        // A stamp 25 hours old gives 90,000,000 ms, over 86,400,000, so the pair asks for a
        // refetch with reason "8"; a missing stamp reads as 0, which is always old.
        boolean old = System.currentTimeMillis() - prefs.getLong("time", 0) > MAX_AGE;
        return new Pair<Pair<Boolean, String>, ConcurrentHashMap<String, String>>(
                new Pair<Boolean, String>(old, old ? "8" : ""), cache);
    }

    /**
     * The EGID of the current app id, or "".
     */
    public String getEgid() {
        // String.valueOf turns a null app id into the key "null", so a lookup before the id is set
        // finds nothing unless that key was saved.
        String egid = parseEgidMap(prefs.getString("egid_map", "")).get(String.valueOf(DfpConfig.getInstance().getAppId()));
        return egid == null ? "" : egid;
    }

    public String getEgidFromFile() {
        File file = new File(dir(), FILE_NAME);
        if (!file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Sized from the file length; the loop reads until the buffer is full or the stream
            // ends, and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (Throwable t) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Never null; empty for text that is no JSON map.
     */
    public LinkedHashMap<String, String> parseEgidMap(String text) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (TextUtils.isEmpty(text)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (Throwable ignored) {
        }
        return map;
    }

    public synchronized void save(String appId, String egid) {
        // The read, merge and write run under the instance lock, so two saves in this process
        // can't drop each other's entry; other app ids in the map are kept.
        LinkedHashMap<String, String> map = parseEgidMap(prefs.getString("egid_map", ""));
        map.put(appId, egid);
        String text = new JSONObject(map).toString();
        // The timestamp is shared, so saving for one app id also makes every other cached EGID
        // count as fresh.
        prefs.edit().putString("egid_map", text).putLong("time", System.currentTimeMillis()).apply();
        EnvStorage.write(context, "k_w_o_d_com_kw", text);
        FileOutputStream out = null;
        try {
            File dir = dir();
            if (dir.exists() || dir.mkdirs()) {
                // The file is rewritten whole with the merged map, not appended to.
                out = new FileOutputStream(new File(dir, FILE_NAME));
                out.write(text.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private File dir() {
        // getExternalFilesDir gives null when shared storage isn't available, and the internal
        // files dir is used then; each read and write makes this choice at the time of the call.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
