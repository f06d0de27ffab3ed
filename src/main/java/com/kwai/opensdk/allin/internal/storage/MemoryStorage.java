/*
 * In-memory store for type 0 that takes values only through setValue; the set and change hooks
 * stay no-ops here. An empty or null key reads as null.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MemoryStorage extends BaseStorage {

    Map<String, Object> map = new HashMap<>();

    @Override
    public void setValue(String key, Object value) {
        map.put(key , value);
    }

    @Override
    public Object getValue(String key) {
        if (TextUtils.isEmpty(key)){
            return null;
        }
        return map.get(key);
    }

    @Override
    public boolean supportsType(int type) {
        return type == 0;
    }
}
