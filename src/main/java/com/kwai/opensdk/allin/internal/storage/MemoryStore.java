/*
 * Holds values for storage type 0 in a plain map filled only by put. The other put variants and
 * clear are the empty base methods, and an empty key reads as null.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MemoryStore extends DataStore {
    Map<String, Object> values = new HashMap<>(); // memory

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object get(String key) {
        return TextUtils.isEmpty(key) ? null : values.get(key);
    }

    @Override
    public boolean supportsType(int type) {
        return type == 0;
    }
}
