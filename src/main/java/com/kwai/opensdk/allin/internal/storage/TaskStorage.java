/*
 * Read-through cache for type 3 that asks the AB config task for a key on its first read and keeps
 * any non-null answer. A null answer is not cached, so the task is asked again on the next read.
 * clear empties the cache so every key is fetched again, and writes are base no-ops.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.task.ABConfigTask;

import java.util.HashMap;
import java.util.Map;

public class TaskStorage extends BaseStorage {

    Map<String, Object> cache = new HashMap<>();

    @Override
    public Object getValue(String key) {
        if (TextUtils.isEmpty(key)){
            return null;
        }
        Object value = cache.get(key);
        if (value == null) {
            value = ABConfigTask.getInstance().getConfigValue(key, 3);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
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
