/*
 * Wraps one Android MediaPlayer as an IRadioPlayer for network streams. playWhenReady records what
 * the caller wants, and estado tracks where the MediaPlayer is in its lifecycle. prepare and the
 * prepared and info callbacks compare the two to decide when to start. setUrl has to come before
 * play, because prepareAsync needs a data source, and it resets the player to idle each time.
 * Every state change is passed to the listener, if one is set.
 */
package com.veltaria.services.radioplayer.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.IRadioPlayerListener;

import java.io.IOException;

public class RadioMediaPlayer implements IRadioPlayer, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    private static final String TAG = "RadioMediaPlayer";

    /**
     * True between play() and stop(). It is checked when buffering ends, so a prepare that
     * finishes after stop() does not start audio.
     */
    private boolean playWhenReady;
    private MediaPlayer player;
    /**
     * Holds one of the RadioPlayerState constants. Only IDLE, PREPARING and READY are assigned in
     * this class, so isLoading is true only while preparing.
     */
    private int estado;
    private IRadioPlayerListener listener;

    public RadioMediaPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        playWhenReady = false;
        estado = RadioPlayerState.STATE_IDLE;
    }

    @Override
    public void play() {
        Log.i("player","play");
        playWhenReady = true;
        prepare();
    }

    @Override
    public void stop() {
        Log.i("player","stop");
        playWhenReady = false;
        // estado returns to IDLE so that the next play() prepares again, because a stopped
        // MediaPlayer has to be prepared before it can start. MediaPlayer refuses stop() while
        // preparing: then estado stays PREPARING and onPrepared leaves it READY for play().
        if (estado == RadioPlayerState.STATE_READY) {
            player.stop();
            estado = RadioPlayerState.STATE_IDLE;
        }
        onPlayerStopped();
    }

    @Override
    public void destroy() {
        Log.i("player","destroy");
        if (player != null) {
            stop();
            player.release();
            player = null;
        }
    }

    @Override
    public void setUrl(String url) throws FormatNotSupportedException {
        // The local copy keeps the caller's intent, because stop() below clears the field. If
        // playback was wanted, it resumes on the new URL. For example, while playing, setUrl
        // stops, resets, sets the source, and then play() moves estado from IDLE to PREPARING.
        boolean playWhenReady = this.playWhenReady;
        if (playWhenReady) {
            stop();
        }
        if (isFormatSupported()) {
            try {
                // MediaPlayer takes a new data source only once reset.
                player.reset();
                estado = RadioPlayerState.STATE_IDLE;
                player.setDataSource(url);
            } catch (IOException e) {
                e.printStackTrace();
                // A source that cannot be set is reported through onPlayerError and the method
                // returns early. Playback is then not restarted, and playWhenReady stays false.
                onPlayerError();
                return;
            }
        } else {
            throw new FormatNotSupportedException("Formato no soportado");
        }
        if (playWhenReady) {
            play();
        }
    }

    @Override
    public boolean isPlaying() {
        // Asks MediaPlayer directly, so a player that is only prepared, or still preparing,
        // reports false.
        return player.isPlaying();
    }

    @Override
    public boolean isLoading() {
        return estado==RadioPlayerState.STATE_BUFFERING || estado==RadioPlayerState.STATE_PREPARING;
    }

    @Override
    public void onPlayerLoading() {
        if (listener != null) {
            listener.onPlayerLoading();
        }
    }

    @Override
    public void onPlayerPlaying() {
        if (listener != null) {
            listener.onPlayerPlaying();
        }
    }

    @Override
    public void onPlayerError() {
        if (listener != null) {
            listener.onPlayerError();
        }
    }

    @Override
    public void onPlayerStopped() {
        if (listener != null) {
            listener.onPlayerStopped();
        }
    }

    @Override
    public void setListener(IRadioPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlayerError();
        // Returning false lets MediaPlayer go on to call a completion listener. None is set on
        // this player, so the error callback is the only report.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "preparado");
        estado = RadioPlayerState.STATE_READY;
        // Finishing preparation is treated like the end of buffering. It starts playback only if
        // play() is still wanted.
        onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (playWhenReady) {
                    // Reached from onPrepared, from prepare() when already READY, and from
                    // MediaPlayer's own buffering-end reports during a stream. In each case, with
                    // playWhenReady set, it starts playback and reports playing.
                    player.start();
                    onPlayerPlaying();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                onPlayerLoading();
                break;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the MediaPlayer if the object is collected without a call to destroy(). destroy
        // checks for null, so a second call does nothing.
        destroy();
        super.finalize();
    }

    /**
     * Prepares only from IDLE, so repeated play() calls while preparing or ready never call
     * prepareAsync twice. The synthetic BUFFERING_START reports loading right away. A player left
     * READY by a stop while preparing starts at once.
     */
    private void prepare() {
        if (estado == RadioPlayerState.STATE_IDLE) {
            estado = RadioPlayerState.STATE_PREPARING;
            player.prepareAsync();
            onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        } else if (estado == RadioPlayerState.STATE_READY) {
            onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        }
    }

    private boolean isFormatSupported() {
        return true;
    }
}
