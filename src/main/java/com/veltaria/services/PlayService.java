/*
 * Runs the radio stream as a started foreground service. onStartCommand stores the stream URL, the
 * two notification texts and an optional preceding audio, shows the notification, and then either
 * plays that audio first through AsyncMediaPlayer or starts the stream at once. RadioMediaPlayer
 * reports its states through the IRadioPlayerListener methods, and an IcyMetadataReader thread
 * started with each play reports the stream's titles; each report becomes one local broadcast. A
 * phone-state listener stops the stream while a call rings and resumes it when the line is idle
 * again. The static reproduciendo flag lets any code ask isPlaying without a service instance.
 */
package com.veltaria.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veltaria.MainActivity;
import com.veltaria.R;
import com.veltaria.services.radioplayer.FormatNotSupportedException;
import com.veltaria.services.radioplayer.FriendlyPhoneStateListener;
import com.veltaria.services.radioplayer.IRadioPlayerListener;
import com.veltaria.services.radioplayer.IRadioPlayerService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;
import com.veltaria.services.radioplayer.asyncmediaplayer.AsyncMediaPlayer;
import com.veltaria.services.radioplayer.asyncmediaplayer.IAsyncMediaPlayer;
import com.veltaria.services.radioplayer.metadata.ICurrentMetadata;
import com.veltaria.services.radioplayer.metadata.IcyMetadataReader;
import com.veltaria.services.radioplayer.player.IRadioPlayer;
import com.veltaria.services.radioplayer.player.RadioMediaPlayer;

/**
 * Plays the stream that RadioPlayerModule asks for with the actions "play" and "stop", and sends
 * each player state as a local broadcast on BROADCAST_EVENTOS_CHANNEL: the RadioPlayerEvent in
 * "evento" and, where it has them, its parameters in "parametrosEvento".
 */
public class PlayService extends Service implements IRadioPlayerService, IRadioPlayerListener,
        IAsyncMediaPlayer, FriendlyPhoneStateListener.IListener {
    private static final String TAG = "PlayService";
    public static final String BROADCAST_EVENTOS_CHANNEL = "PLAYSERVICE_EVENTOS_CHANNEL";
    /**
     * Used only by startForeground; stop removes this notification with stopForeground(true).
     */
    private static final int NOTIFICACION_ID = -1;

    /**
     * Set true only by onPlayerPlaying, and set false by onPlayerError, onPlayerStopped and
     * onDestroy.
     */
    private static boolean reproduciendo = false;

    private IRadioPlayer radioPlayer;
    private FriendlyPhoneStateListener phoneStateListener;
    private IcyMetadataReader lectorMetadata;

    /**
     * These four values are replaced by every "play" intent; a null urlAudioPrevio means the
     * stream starts without a preceding audio.
     */
    private String urlStreaming;
    private String titulo;
    private String subtitulo;
    private String urlAudioPrevio;
    // Set when a call stops the stream, so that the end of the call plays it again.
    private boolean detenidoPorLlamada = false;
    private boolean urlAbierta;

    public static boolean isPlaying() {
        return reproduciendo;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per instance before its first onStartCommand, so every command finds
        // the player and the phone listener already in place.
        radioPlayer = new RadioMediaPlayer();
        radioPlayer.setListener(this);
        phoneStateListener = new FriendlyPhoneStateListener();
        phoneStateListener.setListener(this);
        phoneStateListener.startListening();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent or any other action does nothing, and the method just returns.
        if (intent != null && "play".equals(intent.getAction())) {
            urlStreaming = intent.getStringExtra("urlStreaming");
            titulo = intent.getStringExtra("titulo");
            subtitulo = intent.getStringExtra("subtitulo");
            urlAudioPrevio = intent.getStringExtra("urlAudioPrevio");
            // The notification is shown before playback starts. Each new "play" replaces it under
            // the same id with the new titles.
            mostrarNotificacion();
            if (urlAudioPrevio != null) {
                playWithAd();
            } else {
                play();
            }
        } else if (intent != null && "stop".equals(intent.getAction())) {
            stop();
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        phoneStateListener.stopListening();
        detenerLectorMetadata();
        // The listener is removed before destroy, so states the player reports while shutting down
        // no longer reach enviarEvento.
        radioPlayer.setListener(null);
        radioPlayer.destroy();
        // The flag is reset here too, because destruction need not pass through onPlayerStopped.
        reproduciendo = false;
    }

    @Override
    public void play() {
        try {
            urlAbierta = true;
            radioPlayer.setUrl(urlStreaming);
            // A stream that setUrl cannot open is reported through onPlayerError, which clears
            // urlAbierta: MediaPlayer has no source to prepare then.
            if (urlAbierta) {
                radioPlayer.play();
                // A reader from an earlier play is stopped first, so only one thread reports
                // titles. Each reader opens its own HTTP connection to the same URL, alongside the
                // player.
                detenerLectorMetadata();
                lectorMetadata = new IcyMetadataReader(urlStreaming, this);
                lectorMetadata.start();
            }
        } catch (FormatNotSupportedException e) {
            Log.e(TAG, "play", e);
            // An unsupported format is handled like any player error: JS receives ERROR and
            // urlAbierta is cleared.
            onPlayerError();
        }
    }

    /**
     * The audio in urlAudioPrevio plays first; the stream starts when it ends or fails.
     */
    @Override
    public void playWithAd() {
        new AsyncMediaPlayer().execute(this, urlAudioPrevio);
    }

    @Override
    public void stop() {
        radioPlayer.stop();
        detenerLectorMetadata();
        stopForeground(true);
        enviarEvento(RadioPlayerEvent.SERVICIO_QUIERE_MORIR);
        stopSelf();
    }

    @Override
    public void onAsyncMediaPlayerCompleted() {
        // Called when the preceding audio ends; it starts the stream from the urlStreaming stored
        // by the same intent.
        play();
    }

    /**
     * Arrives on AsyncMediaPlayer's background thread; the stream is started on the main one.
     */
    @Override
    public void onAsyncMediaPlayerError(Exception error) {
        Log.e(TAG, "urlAudioPrevio", error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
    }

    @Override
    public void onPhoneCallRinging() {
        // Only a stream that is playing or loading is interrupted. A player that was already
        // stopped stays stopped after the call, because detenidoPorLlamada stays false.
        if (radioPlayer.isPlaying() || radioPlayer.isLoading()) {
            detenidoPorLlamada = true;
            radioPlayer.stop();
        }
    }

    @Override
    public void onPhoneCallIdle() {
        if (detenidoPorLlamada) {
            detenidoPorLlamada = false;
            // Resumes with the source that setUrl gave before the call. The metadata reader was
            // never stopped, so no new one is started.
            radioPlayer.play();
        }
    }

    @Override
    public void onPlayerLoading() {
        enviarEvento(RadioPlayerEvent.LOADING);
    }

    @Override
    public void onPlayerPlaying() {
        reproduciendo = true;
        enviarEvento(RadioPlayerEvent.PLAYING);
    }

    @Override
    public void onPlayerError() {
        reproduciendo = false;
        // play checks this value right after setUrl to learn whether that call failed.
        urlAbierta = false;
        enviarEvento(RadioPlayerEvent.ERROR);
    }

    @Override
    public void onPlayerStopped() {
        reproduciendo = false;
        enviarEvento(RadioPlayerEvent.STOPPED);
    }

    @Override
    public void onMetadataChange(ICurrentMetadata updatedMetadata) {
        // The metadata travels as the only Parcelable in parametrosEvento.
        enviarEvento(RadioPlayerEvent.METADATA_UPDATE, updatedMetadata);
    }

    @Override
    public void onMetadataError() {
        enviarEvento(RadioPlayerEvent.METADATA_ERROR);
    }

    private void detenerLectorMetadata() {
        if (lectorMetadata != null) {
            // The field is cleared after stopping, so a second stop or onDestroy does nothing.
            lectorMetadata.stopReading();
            lectorMetadata = null;
        }
    }

    /**
     * For example, enviarEvento(PLAYING) sends only "evento", while enviarEvento(METADATA_UPDATE,
     * m) also adds a one-element array. With no parameters the extra is left out entirely, not
     * sent as an empty array, so receivers must allow for its absence.
     */
    private void enviarEvento(RadioPlayerEvent evento, Parcelable... parametrosEvento) {
        Intent intent = new Intent(BROADCAST_EVENTOS_CHANNEL);
        intent.putExtra("evento", evento);
        if (parametrosEvento.length > 0) {
            intent.putExtra("parametrosEvento", parametrosEvento);
        }
        // A local broadcast is delivered only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Keeps the service in the foreground with the two names and a stop action.
     */
    private void mostrarNotificacion() {
        String canal = "";
        // Notification channels exist only from API 26. Below that, the builder gets an empty
        // channel id. From API 26 on, the channel named TAG is created on every play; creating an
        // existing channel id does not make a second one. Low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canal = TAG;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(canal, canal, NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent abrirApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // Tapping stop sends the action "stop" to this same service, and onStartCommand routes it
        // to stop().
        PendingIntent detener = PendingIntent.getService(this, 0, new Intent(this, PlayService.class).setAction("stop"), 0);
        startForeground(NOTIFICACION_ID, new NotificationCompat.Builder(this, canal)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(titulo)
                .setContentText(subtitulo)
                .setOngoing(true)
                .setContentIntent(abrirApp)
                .addAction(R.drawable.exo_notification_stop, getString(R.string.reproductor_notificacion_btn_detener), detener)
                .build());
    }
}
