/*
 * Drives each of the three players through its first job, using a Host whose modules come from
 * MainApplication's packages, and checks the events JS receives. Each test first registers its URL
 * with Host.playable, because the shadow MediaPlayer opens only registered media. The podcast and
 * V2 radio modules need setup and a looper turn before they report "ready". The first radio module
 * starts PlayService by intent and is checked through its status events and its getStatus
 * callback.
 */
package com.veltaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.veltaria.services.PlayService;
import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The first job of each module, through the modules that MainApplication hands the host. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets fresh modules, services
     * and recorded events.
     */
    private final Host host = new Host();

    /**
     * Collects one field of each event, in order. For example, events {data: LOADING} and {data:
     * PLAYING} with key "data" give [LOADING, PLAYING].
     */
    static List<String> values(List<WritableNativeMap> events, String key) {
        List<String> values = new ArrayList<>();
        for (WritableNativeMap event : events) {
            values.add((String) event.get(key));
        }
        return values;
    }

    @Test
    public void podcastPlayerSetsUpAndPlaysATrack() {
        // No server listens at this address; the shadow MediaPlayer answers from the registration,
        // which here is 600 000 ms, or ten minutes.
        String url = "http://127.0.0.1:9/episode.mp3";
        Host.playable(url, 600_000);
        PodcastPlayerModule podcast = host.module("PodcastPlayer");
        podcast.setup();
        // Lets the main looper deliver the binding, so that setup's "ready" reaches JS before the
        // assertion.
        host.run();
        assertEquals("ready", host.events("PODCASTPLAYER_EVENT").get(0).getString("data"));

        WritableMap track = Arguments.createMap();
        track.putInt("id", 1);
        track.putString("audioUrl", url);
        track.putString("title", "Episode");
        track.putString("subtitle", "Show");
        track.putString("artworkUrl", null);
        track.putInt("initialTime", 0);
        // The promise is not checked; play is called right after it without waiting.
        podcast.setTrack(track, new Promise());
        podcast.play();
        // until polls up to 400 rounds and throws AssertionError if PLAYING never arrives.
        host.until(() -> values(host.events("PODCASTPLAYER_EVENT"), "data").contains("PLAYING"));
    }

    @Test
    public void radioPlayerV2SetsUpAndPlaysAStream() {
        String url = "http://127.0.0.1:9/live";
        Host.playable(url, 600_000);
        RadioPlayerV2Module radio = host.module("RadioPlayerV2");
        radio.setup();
        host.run();
        assertEquals("ready", host.events("RADIOPLAYERV2_EVENT").get(0).getString("data"));

        WritableMap params = Arguments.createMap();
        params.putString("audioStreamingUrl", url);
        radio.setupPlayer(params, new Promise());
        radio.play();
        host.until(() -> values(host.events("RADIOPLAYERV2_EVENT"), "data").contains("PLAYING"));
    }

    @Test
    public void radioPlayerPlaysAndStops() {
        String url = "http://127.0.0.1:9/radio";
        Host.playable(url, 600_000);
        RadioPlayerModule radio = host.module("RadioPlayer");
        // No setup is needed here: play starts PlayService with an intent, and Host delivers that
        // intent inside until.
        radio.play(url, "Locutora", "Emisora");
        host.until(() -> values(host.events("RadioPlayerStatusEvent"), "status").contains("PLAYING"));
        // The first status JS receives must be LOADING, before PLAYING.
        assertEquals("LOADING", host.events("RadioPlayerStatusEvent").get(0).getString("status"));
        List<Object> status = new ArrayList<>();
        // The status map is read from the callback's second argument.
        radio.getStatus(args -> status.add(((WritableNativeMap) args[1]).getString("status")));
        assertEquals("PLAYING", status.get(0));

        radio.stop();
        host.until(() -> values(host.events("RadioPlayerStatusEvent"), "status").contains("STOPPED"));
        radio.getStatus(args -> status.add(((WritableNativeMap) args[1]).getString("status")));
        assertEquals("STOPPED", status.get(1));
        // stop makes PlayService call stopSelf, and Host.until then destroys every service stopped
        // that way and records it.
        assertTrue(host.isDestroyed(host.service(PlayService.class)));
    }
}
