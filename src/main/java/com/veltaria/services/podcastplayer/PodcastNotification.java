/*
 * Posts and refreshes the player service's foreground media notification, with a stop button and a
 * play or pause button whose pending intents start PodcastPlayerService with the action strings
 * below. Each show call builds a fresh notification tied to one shared media session and posts it
 * through startForeground. Without cached artwork it also starts a thread that downloads the image
 * and re-posts. show, release and that thread's final step share track, artwork, session and the
 * latest builder under this object's lock. Call release when the service is destroyed.
 */
package com.veltaria.services.podcastplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.veltaria.MainActivity;
import com.veltaria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/*
  This class will help us to:
  *   show foreground with the current track
  *   update information about current track (if its playing or paused)
  *
  * */
public class PodcastNotification {
    private static final String TAG = PodcastNotification.class.getSimpleName();
    /**
     * Every startForeground call here uses this id, so each post replaces the last; Android
     * rejects 0 there.
     */
    public static final int ID = -2;
    /**
     * Intent actions that PodcastPlayerService.onStartCommand maps to play, stop and pause.
     */
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";

    private Track track;
    /**
     * Artwork for track; null means it is not fetched yet or the last download failed, so the next
     * show call downloads again.
     */
    private Bitmap artwork;
    private Service context;
    private MediaSessionCompat session;
    // The builder of the latest show call; only its notification may be posted.
    private NotificationCompat.Builder shown;

    public PodcastNotification(Service context) {
        this.context = context;
    }

    public synchronized void show(final Track track, final boolean isPlaying) {
        // Reference comparison: a different Track object clears the artwork even when it has the
        // same id.
        if (this.track != track) {
            artwork = null;
            this.track = track;
        }

        String CHANNEL_ID = "";

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Intent stopPlayerIntent = new Intent(ACTION_STOP, null, context, PodcastPlayerService.class);
        // All pending intents use request code 0; stop and play or pause stay distinct because
        // their actions differ.
        PendingIntent stopPlayerPendingIntent = PendingIntent.getService(context, 0, stopPlayerIntent, 0);

        // The button offers the opposite of the current state: pause while playing, play
        // otherwise; the icon and label below follow the same choice.
        Intent playPausePlayerIntent = new Intent(isPlaying ? ACTION_PAUSE : ACTION_PLAY, null, context, PodcastPlayerService.class);
        PendingIntent playPausePlayerPendingIntent = PendingIntent.getService(context, 0, playPausePlayerIntent, 0);

        // Channels exist only from Android O; older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel();
        }

        final long when = System.currentTimeMillis();
        // One media session serves every call, so MediaStyle always attaches the same token.
        if (session == null) {
            session = new MediaSessionCompat(context, "PodcastPlayer");
        }
        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        session.setActive(true);

        final int icon = isPlaying ? R.drawable.exo_notification_pause : R.drawable.exo_notification_play;
        final String actionTitle = isPlaying ? context.getString(R.string.reproductor_notificacion_btn_pausar) : context.getString(R.string.reproductor_notificacion_btn_reproducir);

        // Actions 0 (stop) and 1 (play or pause), counted in addAction order, both show in the
        // compact view.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setWhen(when)
                .setContentTitle(track.title)
                .setContentText(track.subtitle)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.exo_notification_stop, context.getString(R.string.reproductor_notificacion_btn_detener), stopPlayerPendingIntent)
                .addAction(icon, actionTitle, playPausePlayerPendingIntent)
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(0, 1)
                        .setShowCancelButton(true)
                        .setMediaSession(session.getSessionToken()));
        // Set before the thread starts, so a thread from an earlier call finds a different
        // builder.
        shown = builder;

        // Cached artwork is used at once; the post after this block then posts the same builder
        // again.
        if (artwork != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
            session.setMetadata(metadataBuilder.build());
            builder.setLargeIcon(artwork);
            context.startForeground(ID, builder.build());
        } else {
            // Without artwork the bitmap is downloaded off the main thread, then the notification
            // is posted again with it, unless a later show call has posted its own. The line after
            // this block posts it first without the icon so the service is foregrounded right away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs outside the lock so show and release don't wait on the network; isLocal
                    // false means artworkUrl is always fetched as a URL.
                    Bitmap fetched = fetchArtwork(track.artworkUrl, false);
                    synchronized (PodcastNotification.this) {
                        // A later show or release changed shown, so this result is stale.
                        if (shown != builder) {
                            return;
                        }
                        // A failed download leaves fetched null: the re-post lacks a large icon
                        // and the next show call retries.
                        artwork = fetched;
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
                        session.setMetadata(metadataBuilder.build());
                        builder.setLargeIcon(artwork);
                        context.startForeground(ID, builder.build());
                    }
                }
            }).start();
        }

        context.startForeground(ID, builder.build());
    }

    /**
     * Releases the media session when the service is destroyed; a download still running then
     * posts nothing.
     */
    public synchronized void release() {
        shown = null;
        if (session != null) {
            session.release();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        String name = "podcastPlayer";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(name, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);

        return name;

    }

    /**
     * Returns null when loading or decoding fails; only IOException is caught, so other exceptions
     * reach the caller.
     */
    private Bitmap fetchArtwork(String url, boolean isLocal) {
        Bitmap bitmap = null;
        try {
            // has http or https
            if (!isLocal || url.startsWith("http")){
                URL url_artwork = new URL(url);
                URLConnection connection = url_artwork.openConnection();
                connection.connect();

                try (InputStream is = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            }  else {
                // Non-http local values are looked up as a drawable resource name, then decoded as
                // a file path if no BitmapDrawable results.
                Drawable drawable = ResourceDrawableIdHelper.getInstance().getResourceDrawable(context, url);

                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    bitmap = BitmapFactory.decodeFile(url);
                }
            }
        } catch (IOException ex) {
            Log.w(TAG, "Could not load the artwork", ex);
        }

        return bitmap;
    }

    private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Drawable picture = packageManager.getApplicationIcon("com.emediapp.mitaakahata");
        return getBitmapFromDrawable(picture);
    }


    /**
     * Draws into a new ARGB_8888 bitmap at the drawable's intrinsic size, with bounds covering the
     * whole canvas.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

}
