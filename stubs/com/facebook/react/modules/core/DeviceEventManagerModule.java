// Stand-in for React Native's DeviceEventManagerModule: the emitter keeps each event sent to JS,
// in order, as its name and data.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {

    public static class RCTDeviceEventEmitter {
        public final List<String> names = new ArrayList<>();
        public final List<Object> data = new ArrayList<>();

        public synchronized void emit(String eventName, Object params) {
            names.add(eventName);
            data.add(params);
        }
    }
}
