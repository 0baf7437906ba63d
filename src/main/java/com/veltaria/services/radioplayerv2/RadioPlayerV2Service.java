/*
 * Runs an ExoPlayer instance in a started, bound service and reports its state through local
 * broadcasts. Clients bind to get the service object, call setupPlayer with a stream URL, then
 * call play; setNowPlayingInfo posts the foreground notification. Player callbacks become
 * PLAYBACK_STATE_CHANGED or ERROR broadcasts through emit, and destroy broadcasts WANT_TO_DIE so
 * bound clients unbind before stopSelf takes effect. onCreate builds the player and notification
 * that the other methods use, and onDestroy releases both.
 */
package com.veltaria.services.radioplayerv2;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public class RadioPlayerV2Service extends Service implements Player.EventListener {

  public static final String EVENT_TYPE = "EVENT_TYPE";
  public static final String EVENT_PARAMS = "EVENT_PARAMS";
  public static final String BROADCAST_EVENT_CHANNEL = "RADIOPLAYERV2_EVENT_CHANNEL";

  /**
   * onBind hands every client this same in-process binder, whose getService returns the service
   * itself.
   */
  private final IBinder binder = new Binder();

  private SimpleExoPlayer player;

  private static final String TAG = RadioPlayerV2Service.class.getSimpleName();

  private RadioPlayerV2Notification notification;
  /**
   * Set by the first setupPlayer call and never cleared, so the player is prepared with one stream
   * for the service's lifetime.
   */
  private boolean initialized = false;

  @Override
  public IBinder onBind(Intent intent) {
    return this.binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate");
    TrackSelector trackSelector = new DefaultTrackSelector();
    LoadControl loadControl = new DefaultLoadControl();
    this.player = ExoPlayerFactory.newSimpleInstance(
        this,
        new DefaultRenderersFactory(this),
        trackSelector,
        loadControl
    );

    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build();

    this.player.setAudioAttributes(audioAttributes);
    // Registering as listener routes player state changes and errors into onPlayerStateChanged and
    // onPlayerError.
    this.player.addListener(this);
    this.notification = new RadioPlayerV2Notification(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    if (intent != null && intent.getAction() != null) {
      Log.i(TAG, intent.getAction());
      switch (intent.getAction()) {
        case RadioPlayerV2Notification.ACTION_STOP:
          this.destroy();
          break;
        case RadioPlayerV2Notification.ACTION_PLAY:
          this.play();
          break;
      }
    }
    // If the process is killed, the service is not recreated until something starts it again.
    return START_NOT_STICKY;
  }

  /**
   * The error is reported before the service shuts itself down, so clients see ERROR and then
   * WANT_TO_DIE.
   */
  @Override
  public void onPlayerError(ExoPlaybackException error) {
    Bundle params = new Bundle();
    params.putString("details", error.toString());
    this.emit(EventType.ERROR, params);
    this.destroy();
  }

  /**
   * The arguments are ignored and the status is recomputed from the player; for example, READY
   * with playWhenReady false reports STOPPED.
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    Bundle params = new Bundle();
    params.putString("status", this.getPlaybackState().name());
    this.emit(EventType.PLAYBACK_STATE_CHANGED, params);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy");

    // The listener is removed before release, so no callback reaches a service whose fields are
    // being cleared.
    this.player.removeListener(this);
    this.player.release();
    this.player = null;
    this.notification.release();
    this.notification = null;
  }

  public void destroy() {
    this.emit(EventType.WANT_TO_DIE, null);
    // stopSelf ends the service only once no client remains bound, which is why WANT_TO_DIE is
    // broadcast first.
    stopSelf();
  }

  // Public methods
  public void emit(EventType eventType, Bundle params) {
    // The enum goes in as a serializable extra; params are attached only when given, so receivers
    // otherwise get a null bundle.
    Intent intent = new Intent(BROADCAST_EVENT_CHANNEL);
    intent.putExtra(EVENT_TYPE, eventType);
    if (params != null) {
      intent.putExtra(EVENT_PARAMS, params);
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public void play() {
    // A play call while PLAYING does nothing; in any other state, including LOADING, it only sets
    // playWhenReady.
    if (this.isPlaying()) {
      return;
    }
    this.player.setPlayWhenReady(true);
  }

  public void setNowPlayingInfo(NowPlayingInfo info) {
    this.notification.show(info);
  }

  public void setupPlayer(String audioStreamingUrl) {
    if (this.initialized) {
      return;
    }
    this.initialized = true;
    String userAgent = "sampleapp-radioplayerv2";
    DataSource.Factory sourceFactory = new DefaultHttpDataSourceFactory(userAgent);
    ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(sourceFactory)
        .createMediaSource(Uri.parse(audioStreamingUrl));
    // The position is reset but the state is not; playback waits for play to set playWhenReady.
    this.player.prepare(mediaSource, true, false);
  }

  public boolean isPlaying() {
    return this.getPlaybackState().equals(PlaybackState.PLAYING);
  }

  /**
   * IDLE and ENDED map to STOPPED, BUFFERING to LOADING, and READY to PLAYING or STOPPED depending
   * on playWhenReady; any other value gives UNKNOWN.
   */
  public PlaybackState getPlaybackState() {
    int playbackState = player.getPlaybackState();
    switch (playbackState) {
      case Player.STATE_IDLE:
        return PlaybackState.STOPPED;
      case Player.STATE_BUFFERING:
        return PlaybackState.LOADING;
      case Player.STATE_READY:
        return player.getPlayWhenReady() ? PlaybackState.PLAYING : PlaybackState.STOPPED;
      case Player.STATE_ENDED:
        return PlaybackState.STOPPED;
      default:
        return PlaybackState.UNKNOWN;
    }
  }

  public class Binder extends android.os.Binder {
    RadioPlayerV2Service getService() {
      return RadioPlayerV2Service.this;
    }
  }

  public enum EventType {
    PLAYBACK_STATE_CHANGED,
    WANT_TO_DIE,
    ERROR
  }

  public enum PlaybackState {
    LOADING,
    PLAYING,
    STOPPED,
    UNKNOWN
  }
}
