/*
 * Bridges the JavaScript layer to the background playback service. Commands from JavaScript become
 * intents that start PlayService with the action play or stop. The service's local broadcasts come
 * back through RadioPlayerBroadcastReceiver into onEventoRecibido, which turns each event code
 * into a map and emits it as RadioPlayerStatusEvent or RadioPlayerMetadataEvent. The receiver must
 * be registered in initialize before any broadcast is seen, and it is unregistered when the React
 * instance is destroyed. getStatus answers from PlayService.isPlaying at call time, not from the
 * last event received.
 */
package com.veltaria.services.radioplayer;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.veltaria.MainApplication;
import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.metadata.ICurrentMetadata;
import com.veltaria.services.radioplayer.player.IRadioPlayerServiceListener;
import com.veltaria.services.radioplayer.player.RadioPlayerBroadcastReceiver;

public class RadioPlayerModule extends ReactContextBaseJavaModule implements IRadioPlayerServiceListener {
    private static final String TAG = "RadioPlayerModule";
    private static final String RADIOPLAYER_STATE_EVENT = "RadioPlayerStatusEvent";
    private static final String RADIOPLAYER_METADATA_EVENT = "RadioPlayerMetadataEvent";

    private ReactApplicationContext reactContext;
    private RadioPlayerBroadcastReceiver serviceEventsReceiver;

    /**
     * Stored by setUrlAudioPrevio and attached to every later play intent. It stays null until
     * JavaScript sets it and keeps its value across plays.
     */
    private String urlAudioPrevio;

    public RadioPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }


    @Override
    public void initialize() {
        super.initialize();
        // The receiver is registered once here; after that, every service broadcast reaches
        // onEventoRecibido until the module is destroyed.
        serviceEventsReceiver = new RadioPlayerBroadcastReceiver(this, reactContext);
        serviceEventsReceiver.register();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        serviceEventsReceiver.unregister();
    }

    @Override
    public String getName() {
        return "RadioPlayer";
    }

    @Override
    public void onEventoRecibido(RadioPlayerEvent code, Object[] parameters) {
        Log.i(TAG+"_onEv", ""+code);
        WritableMap contenidoEvento = Arguments.createMap();
        // Status codes share RadioPlayerStatusEvent under a status key, and metadata codes use
        // RadioPlayerMetadataEvent under an event key. SERVICIO_QUIERE_MORIR matches no case, so
        // it emits nothing.
        switch (code) {
            case LOADING:
                contenidoEvento.putString("status","LOADING");
                sendEvent(RADIOPLAYER_STATE_EVENT, contenidoEvento);
                break;
            case PLAYING:
                contenidoEvento.putString("status","PLAYING");
                sendEvent(RADIOPLAYER_STATE_EVENT, contenidoEvento);
                break;
            case ERROR:
                contenidoEvento.putString("status","ERROR");
                sendEvent(RADIOPLAYER_STATE_EVENT, contenidoEvento);
                break;
            case STOPPED:
                contenidoEvento.putString("status","STOPPED");
                sendEvent(RADIOPLAYER_STATE_EVENT, contenidoEvento);
                break;
            case METADATA_UPDATE:
                // The metadata object arrives as the first element of the broadcast's parameter
                // array, so METADATA_UPDATE needs at least one element. Only its title reaches
                // JavaScript.
                ICurrentMetadata metadata = (ICurrentMetadata) parameters[0];
                contenidoEvento.putString("event","METADATA_UPDATE");
                contenidoEvento.putString("title",metadata.getTitle());
                sendEvent(RADIOPLAYER_METADATA_EVENT, contenidoEvento);
                break;
            case METADATA_ERROR:
                contenidoEvento.putString("event","METADATA_ERROR");
                sendEvent(RADIOPLAYER_METADATA_EVENT, contenidoEvento);
                break;
        }
    }

    @ReactMethod
    public void setUrlAudioPrevio(String urlAudioPrevio) {
        this.urlAudioPrevio = urlAudioPrevio;
    }


    /**
     * Each call sends a fresh play intent carrying the stream URL, the two display strings and the
     * current urlAudioPrevio. This module keeps no record of whether a stream is already playing.
     */
    @ReactMethod
    public void play(String url, String nombreLocutora, String nombreEmisora) {
        Intent serviceIntent = new Intent(MainApplication.getInstance(), PlayService.class);
        serviceIntent.putExtra("urlStreaming", url);
        serviceIntent.putExtra("titulo", nombreLocutora);
        serviceIntent.putExtra("subtitulo", nombreEmisora);
        serviceIntent.putExtra("urlAudioPrevio", urlAudioPrevio);
        MainApplication.getInstance().startService(serviceIntent.setAction("play"));
    }

    @ReactMethod
    public void stop() {
        MainApplication.getInstance().startService(new Intent(MainApplication.getInstance(), PlayService.class).setAction("stop"));
    }

    @ReactMethod
    public void getStatus(Callback function) {
        WritableMap params = Arguments.createMap();
        // Any state in which isPlaying is false is reported as STOPPED, so LOADING and ERROR are
        // never returned here.
        params.putString("status", PlayService.isPlaying()?"PLAYING":"STOPPED");
        // The first argument is null and the status map comes second, so JavaScript receives the
        // map as the second callback parameter.
        function.invoke(null, params);
    }

    /**
     * JavaScript subscribers receive this through the device event emitter, keyed by the event
     * name passed in.
     */
    public void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

}
