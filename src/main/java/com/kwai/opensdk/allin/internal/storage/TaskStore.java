/*
 * Read-through cache for storage type 3, with no write path of its own.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.task.ABConfigManager;

import java.util.HashMap;
import java.util.Map;

public class TaskStore extends DataStore {
    Map<String, Object> cache = new HashMap<>(); // memory

    @Override
    public Object get(String key) {
        if (TextUtils.isEmpty(key)) return null;
        Object val = cache.get(key);
        // On a miss, the value is fetched from ABConfigManager's local config for type 3 and
        // cached only when non-null, so missing keys are queried again each time; clear forces a
        // refetch.
        if (val == null) {
            val = ABConfigManager.getInstance().getLocalConfigValue(key, 3);
            if (val != null) {
                cache.put(key, val);
            }
        }
        return val;
    }

    @Override
    public void clear() {
        super.clear();
        cache.clear();
    }

    @Override
    public boolean supportsType(int type) {
        return 3 == type;
    }
}
