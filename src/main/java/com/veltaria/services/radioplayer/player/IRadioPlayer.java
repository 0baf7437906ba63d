/*
 * Contract for a stream player. setUrl chooses the source, play and stop control playback, and
 * destroy frees the player. The onPlayer methods forward state changes to the listener set with
 * setListener.
 */
package com.veltaria.services.radioplayer.player;

import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.IRadioPlayerListener;

public interface IRadioPlayer {

    void play();
    void stop();
    void destroy();

    void setUrl(String url) throws FormatNotSupportedException;
    boolean isPlaying();
    boolean isLoading();

    void onPlayerLoading();
    void onPlayerPlaying();
    void onPlayerError();
    void onPlayerStopped();

    void setListener(IRadioPlayerListener listener);
}
