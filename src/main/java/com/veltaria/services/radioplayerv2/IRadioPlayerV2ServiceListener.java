/*
 * Callback through which service events, with an optional parameter bundle, reach a consumer.
 */
package com.veltaria.services.radioplayerv2;

import android.os.Bundle;

public interface IRadioPlayerV2ServiceListener {
  void onRadioPlayerV2ServiceEvent(RadioPlayerV2Service.EventType eventType, Bundle bundle);
}
