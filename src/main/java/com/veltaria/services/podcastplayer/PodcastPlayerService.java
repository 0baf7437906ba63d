/*
 * Owns the ExoPlayer instance that plays podcast audio and keeps it foregrounded through
 * PodcastNotification. The module binds through the local Binder and calls its methods directly,
 * while notification buttons arrive as start intents in onStartCommand. Each player state change
 * is broadcast locally as PLAYBACK_STATE_CHANGED and re-posts the notification. destroy broadcasts
 * WANT_TO_DIE so the module unbinds, then stopSelf leads to onDestroy. Times cross its API in
 * whole seconds; the player uses milliseconds.
 */
package com.veltaria.services.podcastplayer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

/*
* PodcastPlayerService will handle the basic needs for player
*
* */
public class PodcastPlayerService extends Service implements Player.EventListener {
    private static final String TAG = PodcastPlayerService.class.getSimpleName();
    public static final String BROADCAST_EVENT_CHANNEL = "PODCASTPLAYER_EVENT_CHANNEL";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PARAMS = "EVENT_PARAMS";
    private final IBinder binder = new Binder();
    private SimpleExoPlayer player;
    /**
     * Read by the module; null until the first setTrack and again after onDestroy.
     */
    public Track currentTrack;
    private PodcastNotification notification;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Local binder: getService returns this instance, which works only for clients in the same
     * process.
     */
    public class Binder extends android.os.Binder {
        // this method will allow us to get our current service
        // instance from the module
        PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this),
                new DefaultTrackSelector(), new DefaultLoadControl());
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        player.setAudioAttributes(attributes);
        player.addListener(this);
        notification = new PodcastNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The module's startService intent carries no action, so it only starts the service;
        // notification buttons carry one of the three actions.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, intent.getAction());
            switch (intent.getAction()) {
                case PodcastNotification.ACTION_PLAY:
                    play();
                    break;
                case PodcastNotification.ACTION_PAUSE:
                    pause();
                    break;
                case  PodcastNotification.ACTION_STOP:
                    destroy();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Bundle params = new Bundle();
        params.putString("status", PlaybackState.ERROR.name());
        emit(EventType.PLAYBACK_STATE_CHANGED, params);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Bundle params = new Bundle();
        PlaybackState state = getPlaybackState();
        params.putString("status", state.name());
        emit(EventType.PLAYBACK_STATE_CHANGED, params);

        notification.show(currentTrack, state == PlaybackState.PLAYING || state == PlaybackState.LOADING);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        pause();
        player.removeListener(this);
        player.release();
        player = null;
        currentTrack = null;
        notification.release();
        notification = null;
    }

    public void seekTo(int seconds) {
        // Converts seconds to milliseconds in int arithmetic: 90 becomes 90000, and values above
        // 2147483 seconds overflow.
        player.seekTo(seconds * 1000);
    }


    public void destroy() {
        // Broadcasting first lets the module unbind; stopSelf alone doesn't destroy a service that
        // still has a bound client.
        emit(EventType.WANT_TO_DIE, null);
        stopSelf();
    }

    public void emit(EventType eventType, Bundle params) {
        Intent intent = new Intent(PodcastPlayerService.BROADCAST_EVENT_CHANNEL);
        // The enum travels as a Serializable extra; params is omitted when null, as WANT_TO_DIE
        // sends none.
        intent.putExtra(EVENT_TYPE, eventType);
        if (params != null)
            intent.putExtra(EVENT_PARAMS, params);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void play() {
        // isPlaying is true only in READY with play requested, so while buffering this still sets
        // playWhenReady.
        if (isPlaying())
            return;
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void togglePlay() {
        // LOADING isn't PLAYING, so toggling while buffering calls play and keeps playback
        // requested instead of pausing.
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void setTrack(Track track) {
        // Same id means no change, even if the URL or start time differs.
        boolean equal = currentTrack != null && (currentTrack.id == track.id);
        if (equal) {
            return;
        }
        currentTrack = track;
        setupPlayer();
        // After prepare the player is buffering, so pause then play re-requests playback and the
        // new track starts; a paused player stays paused.
        if (player.getPlayWhenReady()) {
            pause();
            play();
        }
    }

    private void setupPlayer() {
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("acme-podcastplayer");
        MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(currentTrack.audioUrl));
        // prepare resets the position but keeps state, then the seek moves to initialTime seconds.
        player.prepare(mediaSource, true, false);
        seekTo(currentTrack.initialTime);
    }

    public boolean isPlaying() {
        return getPlaybackState().equals(PlaybackState.PLAYING);
    }

    public long getDuration() {
        if (player == null) {
            return C.TIME_UNSET;
        }
        // Milliseconds truncated to seconds; an unknown duration comes back as C.TIME_UNSET
        // divided by 1000, which the module also checks.
        return player.getDuration() / 1000L;

    }

    public long getCurrentTime() {
        if (player == null) {
            return C.TIME_UNSET;
        }
        return player.getCurrentPosition() / 1000L;
    }


    public enum PlaybackState {
        LOADING, PLAYING, ERROR,
        PAUSED, READY, UNKNOWN
    }

    public enum EventType {
        PLAYBACK_STATE_CHANGED, WANT_TO_DIE
    }


    public PlaybackState getPlaybackState() {
        // Maps ExoPlayer states: buffering is LOADING, ready splits on playWhenReady into PLAYING
        // or PAUSED, idle and ended are PAUSED, and any other value is UNKNOWN.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return PlaybackState.LOADING;
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? PlaybackState.PLAYING : PlaybackState.PAUSED;
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                return PlaybackState.PAUSED;
        }
        return PlaybackState.UNKNOWN;
    }
}
