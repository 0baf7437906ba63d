/*
 * Receives each player broadcast as an event code together with its parameter array.
 */
package com.veltaria.services.radioplayer.player;

import com.veltaria.services.radioplayer.RadioPlayerEvent;

public interface IRadioPlayerServiceListener {
    void onEventoRecibido(RadioPlayerEvent code, Object[] parameters);
}
