/*
 * Exposes PodcastPlayerService to JavaScript as the native module PodcastPlayer. setup starts and
 * binds the service, and the connection callback stores it and emits SETUP_EVENT. The other
 * methods call the bound service directly after checking isServiceBound, so JS must wait for that
 * event before using them. Service events arrive as local broadcasts through a receiver registered
 * in initialize and unregistered in onCatalystInstanceDestroy, and onPodcastPlayerServiceEvent
 * forwards them on the same JS channel. WANT_TO_DIE also drops the binding, after which setup has
 * to run again.
 */
package com.veltaria.services.podcastplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.C;

import javax.annotation.Nonnull;

/*
* Events are sent to JS on the 'PODCASTPLAYER_EVENT' channel.
*
*   The 'SETUP_EVENT' event carries the 'ready' string in its data
*   property once the service is bound.
* */
public class PodcastPlayerModule extends ReactContextBaseJavaModule implements IPodcastPlayerServiceListener {
    private static final String TAG = "PodcastPlayerModule";
    private static final String PODCASTPLAYER_EVENT = "PODCASTPLAYER_EVENT";
    private static final String SETUP_EVENT = "SETUP_EVENT";
    private static final String PLAYER_STATE_EVENT = "PODCAST_PLAYER_STATUS_EVENT";

    /**
     * Set on connect and never cleared; isServiceBound, not a null check, decides whether it may
     * be used.
     */
    private PodcastPlayerService service;
    private boolean isServiceBound = false;
    private ReactApplicationContext context;
    private PodcastPlayerBroadcastReceiver eventsReceiver;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            Log.i(TAG, "onServiceConnected");
            // The cast holds because the service runs in this process and onBind hands out its own
            // Binder subclass.
            PodcastPlayerService.Binder binder = (PodcastPlayerService.Binder) serviceBinder;
            service = binder.getService();
            isServiceBound = true;
            notifyServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            // Only the flag drops here; calls are refused until onServiceConnected runs again.
            isServiceBound = false;
        }
    };


    public PodcastPlayerModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }


    private void notifyServiceReady() {
        WritableMap params = Arguments.createMap();
        params.putString("type", SETUP_EVENT);
        params.putString("data", "ready");
        sendEvent(params);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registered here, apart from binding, so broadcasts reach the module even before setup
        // binds the service.
        eventsReceiver = new PodcastPlayerBroadcastReceiver(this, context);
        eventsReceiver.register();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        eventsReceiver.unregister();
    }

    @Override
    public void onPodcastPlayerServiceEvent(PodcastPlayerService.EventType eventType, Bundle params) {
        Log.i(TAG + "onEv", eventType.name());
        WritableMap dataToSend = Arguments.createMap();
        switch (eventType) {
            case PLAYBACK_STATE_CHANGED:
                dataToSend.putString("type", eventType.name());
                dataToSend.putString("data", params.getString("status"));
                sendEvent(dataToSend);
                break;
            case WANT_TO_DIE:
                // Acts only while bound. Because setup both starts and binds the service, stopSelf
                // alone can't end it while this binding stays, so unbinding here lets it stop; JS
                // receives WANT_TO_DIE only in that case.
                if (isServiceBound) {
                    context.unbindService(connection);
                    isServiceBound = false;
                    dataToSend.putString("type", eventType.name());
                    sendEvent(dataToSend);
                }
                break;
        }
    }

    /**
     * Every event shares the PODCASTPLAYER_EVENT name; JS tells them apart by the type key.
     */
    private void sendEvent(WritableMap params) {
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(PODCASTPLAYER_EVENT, params);
    }


    @ReactMethod
    public void setup() {
        if (!isServiceBound) {
            Log.i(TAG, "binding service");
            Intent intent = new Intent(getReactApplicationContext(), PodcastPlayerService.class);
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log.i(TAG, "service already bound");
            notifyServiceReady();
        }
    }

    @ReactMethod
    public void setTrack(ReadableMap track, Promise promise) {
        // The promise resolves once the service took the track, and rejects while unbound.
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        // Any exception from reading the map or from the service rejects the promise; initialTime
        // is taken as seconds, since service.seekTo multiplies it by 1000 (90 starts at 90000 ms).
        try {
            service.setTrack(new Track(track.getInt("id"),
                    track.getString("audioUrl"),
                    track.getString("title"),
                    track.getString("subtitle"),
                    track.getString("artworkUrl"),
                    track.getInt("initialTime")));
        } catch(Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void seekTo(ReadableMap params, Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        try {
            // The service converts seconds to milliseconds.
            service.seekTo(params.getInt("seconds"));
        } catch(Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void getCurrentTrack(Promise promise) {
        if (!isServiceBound) {
            promise.resolve(null);
            Log.w(TAG, "service not bounded");
            return;
        }
        Track track = service.currentTrack;
        if (track != null) {
            WritableNativeMap map = new WritableNativeMap();
            map.putInt("id", track.id);
            map.putString("audioUrl", track.audioUrl);
            map.putString("title", track.title);
            map.putString("subtitle", track.subtitle);
            promise.resolve(map);
        } else {
            promise.resolve(null);
        }

    }

    @ReactMethod
    public void play() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.play();
    }

    @ReactMethod
    public void pause() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.pause();
    }

    @ReactMethod
    public void destroy() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        Log.i(TAG, "trying to stop service from module");
        // The service broadcasts WANT_TO_DIE before stopping itself, which comes back through
        // onPodcastPlayerServiceEvent and unbinds.
        service.destroy();
    }

    @ReactMethod
    public void togglePlay() {
        if (!isServiceBound) {
            Log.w(TAG, "service not bounded");
            return;
        }
        service.togglePlay();
    }


    @ReactMethod
    public void getDuration(Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        long duration = service.getDuration();
        // the service returns the unset duration already divided into seconds
        if (duration == C.TIME_UNSET || duration == C.TIME_UNSET / 1000L) {
            promise.reject(TAG, "without_duration");
        } else {
            promise.resolve((double) duration);
        }
    }


    @ReactMethod
    public void getCurrentTime(Promise promise) {
        if (!isServiceBound) {
            promise.reject(TAG, "service not bounded");
            Log.w(TAG, "service not bounded");
            return;
        }
        long currentTime = service.getCurrentTime();
        if (currentTime == C.TIME_UNSET) {
            promise.reject(TAG, "without_currentTime");
        } else {
            promise.resolve((double) currentTime);
        }
    }

    @ReactMethod
    public void getPlaybackState(Promise promise) {
        if (!isServiceBound) {
            promise.resolve(PodcastPlayerService.PlaybackState.UNKNOWN.name());
            Log.w(TAG, "service not bounded");
            return;
        }
        PodcastPlayerService.PlaybackState playbackState = service.getPlaybackState();
        promise.resolve(playbackState.name());
    }

    @Nonnull
    @Override
    public String getName() {
        return "PodcastPlayer";
    }
}
