/*
 * In-memory store for storage type 2. Values enter only through putWithChangeNotify, which reports
 * each changed key to the AB config change listener when AB config is enabled; put and putSilently
 * keep the empty base versions.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.ABConfigClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ABConfigStore extends DataStore {
    Map<String, Object> values = new HashMap<>();

    @Override
    public Object get(String key) {
        return TextUtils.isEmpty(key) ? null : values.get(key);
    }

    @Override
    public void putWithChangeNotify(String key, Object value) {
        super.putWithChangeNotify(key, value);
        // A key counts as changed when it is absent, stored as null or unequal by equals. Putting
        // 1 and then 1 again notifies once, putting 2 next notifies again, and a null value
        // notifies every time.
        if (values == null || values.get(key) == null || !values.get(key).equals(value)) {
            if (ABConfigClient.getInstance().isEnable() && ABConfigClient.getInstance().getChangeListener() != null) {
                List<String> changeKeys = new ArrayList<>();
                changeKeys.add(key);
                ABConfigClient.getInstance().getChangeListener().addEffectiveImmediatelyKey(changeKeys);
            }
        }
        values.put(key, value);
    }

    @Override
    public void clear() {
        super.clear();
        values.clear();
    }

    @Override
    public boolean supportsType(int type) {
        return 2 == type;
    }
}
