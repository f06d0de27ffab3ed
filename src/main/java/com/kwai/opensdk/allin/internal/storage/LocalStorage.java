/*
 * In-memory store for type 1 that keeps values given either by setValue or by the onValueSet hook.
 * Both write the same map, so the later write wins. clear empties it, and an empty or null key
 * always reads as null.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LocalStorage extends BaseStorage {

    Map<String, Object> map = new HashMap<>();

    @Override
    public Object getValue(String key) {
        if (TextUtils.isEmpty(key)){
            return null;
        }
        return map.get(key);
    }

    @Override
    public void onValueSet(String key, Object value) {
        super.onValueSet(key, value);
        map.put(key, value);
    }

    @Override
    public void setValue(String key, Object value) {
        super.setValue(key, value);
        map.put(key , value);
    }

    @Override
    public void clear() {
        super.clear();
        map.clear();
    }

    @Override
    public boolean supportsType(int type) {
        return type == 1;
    }
}
