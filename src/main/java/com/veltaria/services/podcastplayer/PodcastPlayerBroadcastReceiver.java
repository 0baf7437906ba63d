/*
 * Delivers the service's local broadcasts to a listener. register subscribes this receiver to the
 * service's event channel through LocalBroadcastManager, onReceive unpacks the event type and
 * parameter bundle and hands them on, and unregister ends delivery. Both calls use the stored
 * context.
 */
package com.veltaria.services.podcastplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class PodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    private IPodcastPlayerServiceListener listener;
    private Context context;

    public PodcastPlayerBroadcastReceiver(IPodcastPlayerServiceListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // emit always sets EVENT_TYPE, so extras exist; params is null for WANT_TO_DIE, which is
        // sent without a bundle.
        PodcastPlayerService.EventType event = (PodcastPlayerService.EventType) intent.getExtras().get(PodcastPlayerService.EVENT_TYPE);
        Bundle params = intent.getExtras().getBundle(PodcastPlayerService.EVENT_PARAMS);
        listener.onPodcastPlayerServiceEvent(event, params);
    }

    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(PodcastPlayerService.BROADCAST_EVENT_CHANNEL));
    }

    public void unregister(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
