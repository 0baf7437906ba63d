/*
 * Outcome callbacks for AsyncMediaPlayer: an IOException during setup, or playback finishing.
 */
package com.veltaria.services.radioplayer.asyncmediaplayer;

public interface IAsyncMediaPlayer {
    void onAsyncMediaPlayerError(Exception error);
    void onAsyncMediaPlayerCompleted();
}
