// Stand-in for React Native's NativeModule: what the host calls on each module.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void onCatalystInstanceDestroy();
}
