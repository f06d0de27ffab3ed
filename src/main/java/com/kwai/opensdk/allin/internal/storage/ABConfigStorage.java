/*
 * Keeps values that arrive through value-change events in memory and tells the AB change listener
 * about each key whose value is new or different. Values reach the map only through
 * onValueChanged, since setValue is the base no-op.
 */
package com.kwai.opensdk.allin.internal.storage;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.ABConfigClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ABConfigStorage extends BaseStorage {

    Map<String, Object> map = new HashMap<>();

    @Override
    public void onValueChanged(String key, Object value) {
        super.onValueChanged(key, value);
        // Notify the AB change listener when a key gets a new value
        if ((map==null || map.get(key)==null || !map.get(key).equals(value)) && ABConfigClient.getInstance().isEnable() && ABConfigClient.getInstance().getChangeListener() != null) {
            // Reached for a new key or a changed value: putting 1, then 1 again, then 2 under one
            // key notifies twice. Each notice carries a one-key list.
            final List<String> abKeys = new ArrayList<>();
            abKeys.add(key);
            ABConfigClient.getInstance().getChangeListener().addEffectiveImmediatelyKey(abKeys);
        }
        // Stored whether or not anyone was notified, so the next comparison sees this value.
        map.put(key , value);
    }

    @Override
    public Object getValue(String key) {
        // Empty or null keys read as null.
        if (TextUtils.isEmpty(key)){
            return null;
        }
        return map.get(key);
    }

    @Override
    public void clear() {
        super.clear();
        map.clear();
    }

    @Override
    public boolean supportsType(int type) {
        return 2 == type;
    }
}
