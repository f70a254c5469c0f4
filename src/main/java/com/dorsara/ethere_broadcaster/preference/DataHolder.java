package com.dorsara.ethere_broadcaster.preference;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects between screens in the same process, e.g. the connection being edited.
 */
public class DataHolder {
    private static final DataHolder sInstance = new DataHolder();
    private final Map<String, Object> mData = new HashMap<>();

    public static DataHolder getInstance() {
        return sInstance;
    }

    public void put(String key, Object value) {
        mData.put(key, value);
    }

    public Object get(String key) {
        return mData.get(key);
    }

    public void remove(String key) {
        mData.remove(key);
    }
}
