/*
 * Exposes the playback service to JavaScript as a React Native module. setup starts and binds the
 * service; once the binding connects, the service reference is kept, a SETUP_EVENT reaches
 * JavaScript, and the other methods forward calls to that reference. Service broadcasts return
 * through a receiver registered in initialize and become maps with a type and optional data. The
 * isServiceBound flag is set on connect and cleared on disconnect or WANT_TO_DIE, and it gates
 * each forwarded call.
 */
package com.veltaria.services.radioplayerv2;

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
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

public class RadioPlayerV2Module extends ReactContextBaseJavaModule implements IRadioPlayerV2ServiceListener {

  private ReactApplicationContext context;
  private static final String TAG = "RadioPlayerV2Module";

  private static final String RADIOPLAYERV2_EVENT = "RADIOPLAYERV2_EVENT";
  private static final String SETUP_EVENT = "SETUP_EVENT";

  private RadioPlayerV2Service service;
  private RadioPlayerV2BroadcastReceiver eventsReceiver;

  /**
   * While false, no method dereferences service.
   */
  private boolean isServiceBound = false;

  public RadioPlayerV2Module(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  /**
   * The binder can be cast to the service's own Binder class because the service runs in this
   * process and returns that type from onBind.
   */
  private ServiceConnection connection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binderObj) {
      Log.i(TAG, "onServiceConnected");
      RadioPlayerV2Service.Binder binder = (RadioPlayerV2Service.Binder) binderObj;
      service = binder.getService();
      isServiceBound = true;
      notifyServiceReady();
    }

    public void onServiceDisconnected(ComponentName className) {
      Log.i(TAG, "onServiceDisconnected");
      isServiceBound = false;
    }
  };

  private void notifyServiceReady() {
    WritableMap map = Arguments.createMap();
    map.putString("type", SETUP_EVENT);
    map.putString("data", "ready");

    sendEvent(map);
  }

  @Override
  public void initialize() {
    super.initialize();
    eventsReceiver = new RadioPlayerV2BroadcastReceiver(this, context);
    // The receiver stays registered for the module's lifetime, independent of binding, and is
    // removed in onCatalystInstanceDestroy.
    eventsReceiver.register();
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    eventsReceiver.unregister();
  }

  @SuppressWarnings("NullableProblems")
  @Override
  public void onRadioPlayerV2ServiceEvent(RadioPlayerV2Service.EventType eventType, Bundle bundle) {

    Log.i(TAG + "onEv", eventType.name());

    WritableMap map = Arguments.createMap();
    // Each map carries the enum name as type; data is the status string for state changes and the
    // error text for errors.
    switch (eventType) {
      case PLAYBACK_STATE_CHANGED:
        map.putString("type", eventType.name());
        map.putString("data", bundle.getString("status"));

        sendEvent(map);
        break;
      // The service sends this just before stopSelf; unbinding here lets it actually stop, since a
      // started service that is still bound stays alive. JavaScript hears of it only if a binding
      // existed.
      case WANT_TO_DIE:
        if (this.isServiceBound) {
          context.unbindService(connection);
          this.isServiceBound = false;

          map.putString("type", eventType.name());
          sendEvent(map);
        }
        break;
      case ERROR:
        map.putString("type", eventType.name());
        map.putString("data", bundle.getString("details"));
        sendEvent(map);
        break;
    }
  }

  /**
   * Every event shares one DeviceEventEmitter name, so JavaScript subscribers tell events apart by
   * their type field.
   */
  private void sendEvent(WritableMap map) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(RADIOPLAYERV2_EVENT, map);
  }

  @ReactMethod
  public void setup() {
    // startService before bindService keeps the service alive after the module unbinds, until it
    // calls stopSelf; binding is asynchronous, so readiness is reported from onServiceConnected.
    if (!this.isServiceBound) {
      Log.i(TAG, "binding service");
      Intent intent = new Intent(getReactApplicationContext(), RadioPlayerV2Service.class);
      context.startService(intent);
      context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    } else {
      Log.i(TAG, "service already bound");
      // A later setup call while bound still produces its ready event.
      notifyServiceReady();
    }
  }

  @ReactMethod
  public void setNowPlayingInfo(ReadableMap params, Promise promise) {
    // While unbound the promise is rejected, so callers awaiting it are not left pending.
    if (!this.isServiceBound) {
      promise.reject(TAG, "service not bounded");
      Log.w(TAG, "service not bounded");
      return;
    }

    try {
      // Errors thrown by the service call reject the promise; on success it resolves.
      NowPlayingInfo info = new NowPlayingInfo(params.getString("title"), params.getString("subtitle"), params.getString("artworkUrl"));
      this.service.setNowPlayingInfo(info);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void setupPlayer(ReadableMap params, Promise promise) {
    if (!this.isServiceBound) {
      promise.reject(TAG, "service not bounded");
      Log.w(TAG, "service not bounded");
      return;
    }

    try {
      // Only the first URL reaches the player, because the service ignores setupPlayer once
      // initialized, yet the promise still resolves.
      String audioUrl = params.getString("audioStreamingUrl");
      this.service.setupPlayer(audioUrl);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void play() {
    // play and destroy take no promise, so while unbound they only log and return.
    if (!this.isServiceBound) {
      Log.w(TAG, "service not bounded");
      return;
    }
    this.service.play();
  }

  @ReactMethod
  public void destroy() {
    if (!this.isServiceBound) {
      Log.w(TAG, "service not bounded");
      return;
    }

    Log.i(TAG, "trying to stop service from module");
    this.service.destroy();
  }

  @ReactMethod
  public void getPlaybackState(Promise promise) {
    if (!this.isServiceBound) {
      // Unbound is reported as UNKNOWN rather than as a rejection, so callers still get a state
      // name.
      promise.resolve(RadioPlayerV2Service.PlaybackState.UNKNOWN.name());
      Log.w(TAG, "service not bounded");
      return;
    }

    promise.resolve(this.service.getPlaybackState().name());
  }

  @Nonnull
  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.RadioPlayerV2.
    return "RadioPlayerV2";
  }
}
