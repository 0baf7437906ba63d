// Stand-in for React Native's WritableNativeMap: a plain map of the values put in it.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public int getInt(String name) {
        return (Integer) value(name);
    }

    private Object value(String name) {
        if (!containsKey(name)) {
            // Missing keys throw IllegalArgumentException here; React Native's map throws
            // NoSuchKeyException instead.
            throw new IllegalArgumentException("No key " + name);
        }
        return get(name);
    }
}
