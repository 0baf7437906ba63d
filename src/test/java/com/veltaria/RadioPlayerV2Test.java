/*
 * Tests RadioPlayerV2Module together with RadioPlayerV2Service, which the module reaches only
 * after setup() has been called and the Host queue has run. Events reach JS as RADIOPLAYERV2_EVENT
 * maps, read back by their "type" and "data" keys. Results come back through stub Promises, whose
 * settled, value and message fields are read directly.
 */
package com.veltaria;

import static com.veltaria.AppTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** RadioPlayerV2Module with its bound service. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerV2Test {
    private static final String URL = "http://127.0.0.1:9/live";
    private final Host host = new Host();
    private final RadioPlayerV2Module radio = host.module("RadioPlayerV2");

    /**
     * Runs the Host queue before returning so the service has handled the request when the promise
     * is read.
     */
    private Promise setupPlayer(String url) {
        WritableMap params = Arguments.createMap();
        params.putString("audioStreamingUrl", url);
        Promise promise = new Promise();
        radio.setupPlayer(params, promise);
        host.run();
        return promise;
    }

    /**
     * Reads the value right away, so it relies on getPlaybackState resolving before it returns.
     */
    private String playbackState() {
        Promise promise = new Promise();
        radio.getPlaybackState(promise);
        return (String) promise.value;
    }

    private long count(String key, String value) {
        // value::equals avoids a null pointer on events that lack the key.
        return values(host.events("RADIOPLAYERV2_EVENT"), key).stream().filter(value::equals).count();
    }

    @Test
    public void preparesTheFirstStreamOnlyAndPlaysIt() {
        Host.playable(URL, 3_600_000);
        // Before setup() the service is not bound, so the call is rejected with this message.
        assertEquals("service not bounded", setupPlayer(URL).message);
        radio.setup();
        host.run();
        assertEquals(1, count("data", "ready"));
        assertTrue(setupPlayer(URL).settled);
        assertEquals("STOPPED", playbackState());
        // A second setup with an unregistered URL; the PLAYING that follows shows the first stream
        // is the one kept.
        setupPlayer("http://127.0.0.1:9/never-registered");
        radio.play();
        host.run();
        assertEquals(1, count("data", "LOADING"));
        assertEquals("PLAYING", playbackState());
        assertEquals(1, count("data", "PLAYING"));
    }

    @Test
    public void notificationShowsWhatPlaysAndItsStopEndsTheService() throws Exception {
        // The app's own PNG is served as artwork so a decodable image is downloaded.
        String artwork = Host.serve(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notificacion.png")));
        radio.setup();
        host.run();
        WritableMap info = Arguments.createMap();
        info.putString("title", "Morning show");
        info.putString("subtitle", "Radio Uno");
        info.putString("artworkUrl", artwork);
        Promise promise = new Promise();
        radio.setNowPlayingInfo(info, promise);
        assertTrue(promise.settled);
        RadioPlayerV2Service service = host.service(RadioPlayerV2Service.class);
        // The large icon appears only after the artwork has been fetched, so the test waits for
        // it.
        host.until(() -> shadowOf(service).getLastForegroundNotification().getLargeIcon() != null);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning show", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Radio Uno", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Detener", notification.actions[0].title);
        info.putString("title", "Noon show");
        radio.setNowPlayingInfo(info, new Promise());
        host.run();
        // The media session in the notification stays the same when the info changes.
        assertEquals(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION),
                shadowOf(service).getLastForegroundNotification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        host.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.run();
        assertEquals(1, count("type", "WANT_TO_DIE"));
        assertTrue(host.isDestroyed(service));
    }

    @Test
    public void aStreamThatFailsSendsErrorThenWantToDie() {
        Host.unplayable(URL);
        radio.setup();
        host.run();
        setupPlayer(URL);
        host.run();
        // The ERROR event's data names the failing URL, and WANT_TO_DIE is the very next event.
        int error = values(host.events("RADIOPLAYERV2_EVENT"), "type").indexOf("ERROR");
        assertTrue(host.events("RADIOPLAYERV2_EVENT").get(error).getString("data").contains(URL));
        assertEquals(error + 1, values(host.events("RADIOPLAYERV2_EVENT"), "type").indexOf("WANT_TO_DIE"));
        assertTrue(host.isDestroyed(host.service(RadioPlayerV2Service.class)));
    }

    @Test
    public void destroyTellsJsOnceAndStopsTheService() {
        radio.setup();
        host.run();
        radio.destroy();
        host.run();
        // A second destroy must not send WANT_TO_DIE again.
        radio.destroy();
        host.run();
        assertEquals(1, count("type", "WANT_TO_DIE"));
        assertTrue(host.isDestroyed(host.service(RadioPlayerV2Service.class)));
        // After destroy the module reports UNKNOWN.
        assertEquals("UNKNOWN", playbackState());
    }

    @Test
    public void aDestroyedModuleNoLongerForwardsTheServiceEvents() {
        radio.setup();
        host.run();
        // Once the module is torn down, the service's own destroy must not reach JS.
        radio.onCatalystInstanceDestroy();
        host.service(RadioPlayerV2Service.class).destroy();
        host.run();
        assertEquals(0, count("type", "WANT_TO_DIE"));
    }
}
