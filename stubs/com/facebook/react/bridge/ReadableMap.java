// Stand-in for React Native's ReadableMap: getters throw on a missing or mistyped key.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    int getInt(String name);
}
