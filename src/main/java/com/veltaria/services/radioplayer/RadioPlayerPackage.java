/*
 * Plugs RadioPlayerModule into React Native's module registry. MainApplication lists this package,
 * and each ReactApplicationContext passed in gets its own module.
 */
package com.veltaria.services.radioplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Exposes RadioPlayerModule to React Native. It has no view managers.
 */
public class RadioPlayerPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A new list and a new module are built on every call, so no module is shared between
        // contexts.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RadioPlayerModule(reactContext));

        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The shared immutable empty list.
        return Collections.emptyList();
    }
}
