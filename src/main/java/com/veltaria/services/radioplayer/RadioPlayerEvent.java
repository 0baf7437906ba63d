/*
 * Event codes carried in player broadcasts and mapped by RadioPlayerModule to JavaScript events.
 * SERVICIO_QUIERE_MORIR has no case there.
 */
package com.veltaria.services.radioplayer;

public enum RadioPlayerEvent {
    SERVICIO_QUIERE_MORIR,
    LOADING,
    PLAYING,
    ERROR,
    STOPPED,
    METADATA_ERROR,
    METADATA_UPDATE
}
