// Stand-in for React Native's ReactApplicationContext: a ContextWrapper whose only JS module is
// the device event emitter, which records what JS would receive.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Other modules throw ClassCastException; React Native proxies each.
        return jsInterface.cast(emitter);
    }
}
