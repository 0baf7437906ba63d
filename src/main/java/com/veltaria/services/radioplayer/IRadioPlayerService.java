/*
 * Playback commands a radio service exposes: play, playWithAd and stop.
 */
package com.veltaria.services.radioplayer;

public interface IRadioPlayerService {

    void play();
    void playWithAd();
    void stop();
}
