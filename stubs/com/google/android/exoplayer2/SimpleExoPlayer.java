// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One MediaPlayer per prepared source. Listeners hear onPlayerStateChanged whenever the playback
 * state or playWhenReady changes; a seek made before the source is prepared is applied once it is.
 */
public class SimpleExoPlayer implements Player, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private AudioAttributes audioAttributes;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        // Applied only at the next prepare, unlike ExoPlayer, which passes attributes to its
        // renderers at once.
        this.audioAttributes = audioAttributes;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * resetState is ignored here, unlike ExoPlayer, which resets its timeline state when it is
     * true.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        if (resetPosition) {
            pendingSeekMs = 0;
        }
        mediaPlayer = new MediaPlayer();
        if (audioAttributes != null) {
            mediaPlayer.setAudioAttributes(audioAttributes.platform);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri(),
                    Collections.singletonMap("User-Agent", mediaSource.getUserAgent()));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releaseMediaPlayer();
            setPlaybackState(STATE_IDLE);
            // Listeners hear this error before prepare returns, unlike ExoPlayer, which reports
            // source errors later through its event handler.
            notifyError(new ExoPlaybackException("Source error: " + mediaSource.getUri(), e));
            return;
        }
        setPlaybackState(STATE_BUFFERING);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeekMs > 0) {
            mp.seekTo((int) pendingSeekMs);
        }
        if (playWhenReady) {
            mp.start();
        }
        setPlaybackState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setPlaybackState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
        notifyError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
        return true;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public long getDuration() {
        int duration = isPrepared() ? mediaPlayer.getDuration() : -1;
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    public void release() {
        releaseMediaPlayer();
        listeners.clear();
    }

    private boolean isPrepared() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyError(ExoPlaybackException error) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
