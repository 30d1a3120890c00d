/*
 * Map-backed store for storage type 1. put and putSilently store a value the same way,
 * putWithChangeNotify is the empty base method, clear empties the map, and an empty key reads as
 * null.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SessionStore extends DataStore {
    Map<String, Object> values = new HashMap<>(); // memory

    @Override
    public Object get(String key) {
        return TextUtils.isEmpty(key) ? null : values.get(key);
    }

    @Override
    public void putSilently(String key, Object value) {
        super.putSilently(key, value);
        values.put(key, value);
    }
    
    @Override
    public void put(String key, Object value) {
        super.put(key, value);
        values.put(key, value);
    }

    @Override
    public void clear() {
        super.clear();
        values.clear();
    }

    @Override
    public boolean supportsType(int type) {
        return type == 1;
    }
}
