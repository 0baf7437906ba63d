/*
 * Bridges the service's local broadcasts to a listener. register subscribes to the service's event
 * channel, each intent received is unpacked into its event type and parameter bundle for the
 * listener, and unregister ends delivery.
 */
package com.veltaria.services.radioplayerv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import javax.annotation.Nonnull;

public class RadioPlayerV2BroadcastReceiver extends BroadcastReceiver {

  private IRadioPlayerV2ServiceListener listener;
  private Context context;

  public RadioPlayerV2BroadcastReceiver(
      @Nonnull final IRadioPlayerV2ServiceListener listener,
      @Nonnull final Context context
  ) {
    this.listener = listener;
    this.context = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The event type arrives as a serializable enum extra and is cast back; the bundle is null
    // when the service emitted without parameters.
    RadioPlayerV2Service.EventType event = (RadioPlayerV2Service.EventType) intent.getExtras().get(RadioPlayerV2Service.EVENT_TYPE);
    Bundle params = intent.getExtras().getBundle(RadioPlayerV2Service.EVENT_PARAMS);
    listener.onRadioPlayerV2ServiceEvent(event, params);
  }

  public void register() {
    LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(RadioPlayerV2Service.BROADCAST_EVENT_CHANNEL));
  }

  public void unregister() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
  }
}
