/*
 * Base for key-value stores that each answer for one storage type code. The write hooks, the
 * change hook and clear do nothing unless a subclass overrides them.
 */
package com.kwai.opensdk.allin.internal.storage;

public abstract class BaseStorage {

    public void setValue(String key, Object value){

    };

    public void onValueSet(String key, Object value) {
    }

    public void onValueChanged(String key, Object value) {
    }

    public abstract Object getValue(String key);

    public abstract boolean supportsType(int type);

    public void clear(){

    };
}
