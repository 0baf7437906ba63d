/*
 * Plays a single audio URL once, off the main thread. execute takes the IAsyncMediaPlayer listener
 * and the URL string, in that order. doInBackground prepares and starts a fresh MediaPlayer. The
 * player is released if setup fails or when playback completes, and the listener is told of either
 * outcome.
 */
package com.veltaria.services.radioplayer.asyncmediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.IOException;

public class AsyncMediaPlayer extends AsyncTask<Object, Void, String> implements MediaPlayer.OnCompletionListener {

    private IAsyncMediaPlayer listener;

    @Override
    protected String doInBackground(Object... params) {
        // params[0] must be the listener and params[1] the URL string; other types fail these
        // casts.
        listener = (IAsyncMediaPlayer) params[0];
        String url = (String)params[1];
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(url);
            // prepare blocks until the source is ready, which is why it runs inside the background
            // task.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            mediaPlayer.release();
            listener.onAsyncMediaPlayerError(e);
        }
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        listener.onAsyncMediaPlayerCompleted();
    }
}
