/*
 * Integer lifecycle codes for the estado field of RadioMediaPlayer, running from IDLE (-1) through
 * PREPARING and READY to BUFFERING (2).
 */
package com.veltaria.services.radioplayer.player;

public interface RadioPlayerState {
    int STATE_IDLE = -1;
    int STATE_PREPARING = 0;
    int STATE_READY = 1;
    int STATE_BUFFERING = 2;
}
