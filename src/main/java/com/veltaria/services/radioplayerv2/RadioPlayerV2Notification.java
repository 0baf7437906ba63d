/*
 * Builds and posts the service's foreground media notification: title and subtitle from the
 * now-playing info, a stop action that sends ACTION_STOP back to the service, and a media session
 * that carries artwork metadata. show is synchronized and caches one artwork bitmap per info
 * object; without a cached bitmap, show posts at once and a background thread fetches the image
 * and reposts. The shown field links the two, since the thread reposts only if no later show call
 * or release has replaced its builder.
 */
package com.veltaria.services.radioplayerv2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper;
import com.veltaria.MainActivity;
import com.veltaria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RadioPlayerV2Notification {
  /**
   * Every post uses this same id with startForeground, so each post replaces the previous
   * notification rather than adding one.
   */
  public static final int ID = -3;

  public static final String ACTION_STOP = "ACTION_STOP";
  public static final String ACTION_PLAY = "ACTION_PLAY";
  public static final String ACTION_PAUSE = "ACTION_PAUSE";

  private static final String TAG = RadioPlayerV2Notification.class.getSimpleName();

  private Service context;
  /**
   * Artwork for info, or null when it is not yet fetched or the fetch failed; a null value makes
   * the next show call fetch again.
   */
  private Bitmap artwork;
  private NowPlayingInfo info;
  private MediaSessionCompat session;
  // The builder of the latest show call; only its notification may be posted.
  private NotificationCompat.Builder shown;

  public RadioPlayerV2Notification(Service context) {
    this.context = context;
  }

  public synchronized void show(NowPlayingInfo info) {
    // Compares references, not contents: a new NowPlayingInfo object, even with identical fields,
    // drops the cached artwork and triggers a refetch.
    if(this.info != info){
      this.artwork = null;
      this.info = info;
    }
    Intent appIntent = new Intent(context, MainActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, appIntent, 0);

    Intent stopIntent = new Intent(ACTION_STOP, null, context, RadioPlayerV2Service.class);
    // The stop button's intent reaches the service's onStartCommand, which calls destroy.
    PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, 0);

    String channelId = "";
    // Android O and later require a channel; on older versions the empty id is not used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channelId = createChannel();
    long when = System.currentTimeMillis();
    // One media session serves every show call.
    if (session == null) session = new MediaSessionCompat(context, TAG);
    final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    session.setActive(true);
    // Stop is action 0, the one shown in the compact view.
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notificacion)
        .setWhen(when)
        .setContentTitle(this.info.title)
        .setContentText(this.info.subtitle)
        .setOngoing(true)
        .setContentIntent(contentIntent)
        .addAction(R.drawable.exo_notification_stop, context.getString(R.string.reproductor_notificacion_btn_detener), stopPendingIntent)
        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(0)
            .setShowCancelButton(true)
            .setMediaSession(session.getSessionToken())
        );
    shown = builder;

    // With cached artwork, metadata, large icon and post are all applied on the calling thread.
    if (this.artwork != null) {
      metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, this.artwork);
      session.setMetadata(metadataBuilder.build());
      builder.setLargeIcon(this.artwork);
      context.startForeground(ID, builder.build());
    } else {
      // The network fetch runs off the calling thread; the notification is posted below first
      // without artwork, then reposted with it once the fetch finishes, unless a later show call
      // has posted its own.
      new Thread(new Runnable() {
        @Override
        public void run() {
          // The fetch runs outside the lock, so show and release are not held up by network I/O.
          Bitmap fetched = fetchArtwork(info.artworkUrl, false);
          // Because show holds this same monitor, this block cannot run until the enclosing show
          // call returns, so the plain post below always comes before the artwork repost.
          synchronized (RadioPlayerV2Notification.this) {
            // A newer show or a release has replaced shown, so this result is dropped.
            if (shown != builder) return;
            RadioPlayerV2Notification.this.artwork = fetched;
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
   * Releases the media session when the service is destroyed; a fetch still running then posts
   * nothing.
   */
  public synchronized void release() {
    shown = null;
    if (session != null) session.release();
  }

  /**
   * Returns the channel id, which equals TAG; creating a channel whose id already exists adds no
   * duplicate, so calling this on every show is harmless.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private synchronized String createChannel() {
    NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    String name = TAG;
    int importance = NotificationManager.IMPORTANCE_LOW;

    NotificationChannel mChannel = new NotificationChannel(TAG, name, importance);

    mChannel.enableLights(true);
    mChannel.setLightColor(Color.BLUE);
    mNotificationManager.createNotificationChannel(mChannel);
    return name;
  }

  /**
   * With isLocal false the source is always treated as a URL; a failed read logs and returns null.
   */
  private Bitmap fetchArtwork(final String src, final boolean isLocal) {
    Bitmap bmp = null;
    try {
      // With isLocal true, a source starting with http still goes through URL; otherwise the
      // source is tried as a React Native drawable resource name first, then as a file path.
      if (!isLocal || src.startsWith("http")) {
        URL url = new URL(src);
        URLConnection connection = url.openConnection();
        connection.connect();
        try (InputStream input = connection.getInputStream()) {
          bmp = BitmapFactory.decodeStream(input);
        }
      } else {
        Drawable drawable = ResourceDrawableIdHelper.getInstance().getResourceDrawable(context, src);
        if(drawable instanceof  BitmapDrawable){
          bmp = ((BitmapDrawable)drawable).getBitmap();
        }else{
          bmp = BitmapFactory.decodeFile(src);
        }

      }
    } catch (IOException exception) {
      Log.w(TAG, "Could not load the artwork", exception);
    }

    return bmp;
  }

  private Bitmap getAppIcon() throws PackageManager.NameNotFoundException {
    Drawable drawable = context.getPackageManager().getApplicationIcon("com.emediapp.mitaakahata");
    return getBitmapFromDrawable(drawable);
  }

  /**
   * Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap.
   */
  private Bitmap getBitmapFromDrawable(Drawable drawable) {
    Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bmp;
  }
}
