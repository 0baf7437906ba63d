/*
 * Tests PodcastPlayerModule together with its bound PodcastPlayerService through Host. The areas
 * covered are track state and seeking, the play and pause states seen by JS and by
 * getPlaybackState, the foreground notification's texts and actions, artwork that loads late, and
 * destroy. Most steps call the module and then host.run, so the service's work on the main looper
 * is done before the assertion.
 */
package com.veltaria;

import static com.veltaria.AppTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.podcastplayer.PodcastPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** PodcastPlayerModule with its bound service. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerTest {
    /**
     * This address is never contacted; each test registers it with Host.playable.
     */
    private static final String URL = "http://127.0.0.1:9/episode.mp3";
    private final Host host = new Host();
    private final PodcastPlayerModule podcast = host.module("PodcastPlayer");

    /**
     * Builds the map JS would pass. The title "Episode " plus the id lets the assertions tell
     * tracks apart.
     */
    private WritableMap track(int id, String audioUrl, String artworkUrl, int initialTime) {
        WritableMap track = Arguments.createMap();
        track.putInt("id", id);
        track.putString("audioUrl", audioUrl);
        track.putString("title", "Episode " + id);
        track.putString("subtitle", "Show");
        track.putString("artworkUrl", artworkUrl);
        track.putInt("initialTime", initialTime);
        return track;
    }

    /**
     * Runs the host after the call, so the returned promise is already settled when the service
     * answers.
     */
    private Promise setTrack(WritableMap track) {
        Promise promise = new Promise();
        podcast.setTrack(track, promise);
        host.run();
        return promise;
    }

    private boolean heard(String state) {
        return values(host.events("PODCASTPLAYER_EVENT"), "data").contains(state);
    }

    private String playbackState() {
        Promise promise = new Promise();
        podcast.getPlaybackState(promise);
        // The value is read straight after the call, so this relies on getPlaybackState resolving
        // at once.
        return (String) promise.value;
    }

    @Test
    public void tracksSeekAndTell() {
        Host.playable(URL, 600_000);
        Promise promise = new Promise();
        podcast.setTrack(track(1, URL, null, 0), promise);
        // Before setup no service is bound, and setTrack is rejected with this message.
        assertEquals("service not bounded", promise.message);
        podcast.setup();
        host.run();
        podcast.setup();
        // A second setup while already bound sends "ready" again, so JS receives two.
        assertEquals(2, values(host.events("PODCASTPLAYER_EVENT"), "data").stream().filter("ready"::equals).count());
        podcast.getCurrentTrack(promise = new Promise());
        assertNull(promise.value);
        podcast.getDuration(promise = new Promise());
        // With no track loaded, getDuration is rejected with "without_duration".
        assertEquals("without_duration", promise.message);

        assertTrue(setTrack(track(7, URL, null, 30)).settled);
        podcast.getCurrentTime(promise = new Promise());
        // initialTime 30 gives a current time of 30.0 seconds, and the registered 600 000 ms gives
        // a duration of 600.0.
        assertEquals(30.0, promise.value);
        podcast.getDuration(promise = new Promise());
        assertEquals(600.0, promise.value);

        WritableMap sameId = track(7, "http://127.0.0.1:9/other.mp3", null, 0);
        // A track with the current id, 7, but a different URL; the assertions below show that
        // track 7 keeps its first URL.
        setTrack(sameId);
        WritableMap noAudio = track(9, URL, null, 0);
        ((WritableNativeMap) noAudio).remove("audioUrl");
        // A track without audioUrl is rejected and leaves track 7 current.
        assertNotNull(setTrack(noAudio).error);
        podcast.getCurrentTrack(promise = new Promise());
        WritableNativeMap current = (WritableNativeMap) promise.value;
        assertEquals(7, current.getInt("id"));
        assertEquals(URL, current.getString("audioUrl"));
        assertEquals("Episode 7", current.getString("title"));
        assertEquals("Show", current.getString("subtitle"));

        WritableMap seconds = Arguments.createMap();
        seconds.putInt("seconds", 90);
        podcast.seekTo(seconds, promise = new Promise());
        // seekTo settles at once; the new position shows only after the host runs.
        assertTrue(promise.settled);
        host.run();
        podcast.getCurrentTime(promise = new Promise());
        assertEquals(90.0, promise.value);
    }

    @Test
    public void playPauseAndToggleReportTheirStates() {
        Host.playable(URL, 600_000);
        // UNKNOWN before setup, since there is no service to ask.
        assertEquals("UNKNOWN", playbackState());
        podcast.setup();
        host.run();
        setTrack(track(1, URL, null, 0));
        assertTrue(heard("LOADING"));
        // Loading a track announces LOADING and leaves the player paused until play is called.
        assertEquals("PAUSED", playbackState());
        podcast.play();
        host.run();
        assertTrue(heard("PLAYING"));
        assertEquals("PLAYING", playbackState());
        podcast.pause();
        host.run();
        assertEquals("PAUSED", playbackState());
        podcast.togglePlay();
        host.run();
        assertEquals("PLAYING", playbackState());
        podcast.togglePlay();
        host.run();
        // After two toggles, the last event JS received is PAUSED.
        assertEquals("PAUSED", values(host.events("PODCASTPLAYER_EVENT"), "data").get(host.events("PODCASTPLAYER_EVENT").size() - 1));
    }

    @Test
    public void notificationShowsTheTrackAndItsActionsReachTheService() throws Exception {
        Host.playable(URL, 600_000);
        // Serves the app's notification icon over local HTTP, to act as the artwork.
        String artwork = Host.serve(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notificacion.png")));
        podcast.setup();
        host.run();
        setTrack(track(1, URL, artwork, 0));
        podcast.play();
        PodcastPlayerService service = host.service(PodcastPlayerService.class);
        // Waits until the downloaded artwork has become the notification's large icon.
        host.until(() -> shadowOf(service).getLastForegroundNotification().getLargeIcon() != null);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Episode 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Show", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Detener", notification.actions[0].title);
        // actions[0] stops playback; actions[1] switches between pause and play, and its title
        // follows the state.
        assertEquals("Pausar", notification.actions[1].title);
        assertEquals("com.veltaria.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Object session = notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);

        // Host.start delivers the saved intent just as startService would.
        host.start(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        host.run();
        assertEquals("PAUSED", playbackState());
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Reproducir", notification.actions[1].title);
        // The media session token stays the same when the notification is rebuilt.
        assertEquals(session, notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        host.start(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        host.run();
        assertEquals("PLAYING", playbackState());
        host.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.run();
        // The stop action makes the service stop itself, and Host then destroys it.
        assertTrue(host.isDestroyed(service));
    }

    @Test
    public void anArtworkThatArrivesLateLeavesTheLatestNotification() throws Exception {
        Host.playable(URL, 600_000);
        // The first artwork request is answered 500 ms late. After it arrives, the notification
        // must still show the current state, which is "Reproducir" because play was never called.
        String artwork = Host.serve(500, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notificacion.png")));
        podcast.setup();
        host.run();
        setTrack(track(1, URL, artwork, 0));
        PodcastPlayerService service = host.service(PodcastPlayerService.class);
        host.until(() -> shadowOf(service).getLastForegroundNotification().getLargeIcon() != null);
        Host.sleep(1000);
        host.run();
        assertEquals("Reproducir", shadowOf(service).getLastForegroundNotification().actions[1].title);
    }

    @Test
    public void destroyTellsJsOnceUnbindsAndStopsTheService() {
        podcast.setup();
        host.run();
        podcast.destroy();
        host.run();
        // destroy sends WANT_TO_DIE, under "type", exactly once.
        assertEquals(1, values(host.events("PODCASTPLAYER_EVENT"), "type").stream().filter("WANT_TO_DIE"::equals).count());
        assertTrue(host.isDestroyed(host.service(PodcastPlayerService.class)));
        Promise promise = new Promise();
        podcast.getDuration(promise);
        // After destroy the module is unbound again, so calls are rejected and the state is
        // UNKNOWN.
        assertEquals("service not bounded", promise.message);
        assertEquals("UNKNOWN", playbackState());
    }
}
