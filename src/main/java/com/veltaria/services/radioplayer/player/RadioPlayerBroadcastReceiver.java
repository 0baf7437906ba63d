/*
 * Receives the playback service's local broadcasts and hands each one to an
 * IRadioPlayerServiceListener as an event code plus a parameter array. register subscribes on
 * PlayService.BROADCAST_EVENTOS_CHANNEL through LocalBroadcastManager, so only in-app broadcasts
 * with that action arrive. Each register call is meant to be matched by unregister.
 */
package com.veltaria.services.radioplayer.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;

public class RadioPlayerBroadcastReceiver extends BroadcastReceiver {

    private IRadioPlayerServiceListener listener;
    private Context context;

    public RadioPlayerBroadcastReceiver(IRadioPlayerServiceListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The event travels as a serializable extra named evento, and its parameters as a
        // parcelable array named parametrosEvento. The array is null when a broadcast carries no
        // parameters.
        RadioPlayerEvent evento = (RadioPlayerEvent)intent.getSerializableExtra("evento");
        Parcelable[] parcelables = intent.getParcelableArrayExtra("parametrosEvento");

        listener.onEventoRecibido(evento, parcelables);
    }

    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(PlayService.BROADCAST_EVENTOS_CHANNEL));
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
