/*
 * Runs a demonstration session with each module in turn: podcast, then V2 radio, then the first
 * radio. After every call, step lets the host run and prints how the promises settled, the JS
 * events that arrived since the previous step, and each notification not printed before. printed
 * and shown carry over from step to step, so nothing is printed twice. The radio part waits for
 * real playback and for the configured number of stream titles, so it needs a reachable stream
 * that sends them.
 */
package com.veltaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.veltaria.services.PlayService;
import com.veltaria.services.podcastplayer.PodcastPlayerModule;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The README's start: does the JS app's part with each module, as one session each, and prints
 * what JS receives and each notification posted. Its URLs, titles and ids come from system
 * properties; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Host host = new Host();
    /**
     * Compares by identity, so each posted Notification object is printed once even if another one
     * equals it.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The number of JS events already printed; it indexes into host.js and only grows.
     */
    private int printed;

    /**
     * Returns the system property, or the fallback when it is unset. A null fallback marks
     * optional values such as artwork and the preceding audio.
     */
    private static String p(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    @Test
    public void run() {
        String podcastUrl = p("podcast.url", "http://127.0.0.1:8000/episode.mp3");
        String streamUrl = p("radio.url", "http://127.0.0.1:8000/live");
        String audioPrevio = p("radio.audioPrevio", null);
        // podcast.seconds is in seconds: the default 1800 becomes 1 800 000 ms, or thirty minutes.
        Host.playable(podcastUrl, Integer.parseInt(p("podcast.seconds", "1800")) * 1000);
        Host.playable(streamUrl, 3_600_000);
        // The preceding audio is registered, with five seconds of duration, only when one is
        // configured.
        if (audioPrevio != null) {
            Host.playable(audioPrevio, 5000);
        }

        System.out.println("== PodcastPlayer");
        PodcastPlayerModule podcast = host.module("PodcastPlayer");
        podcast.setup();
        step("setup");
        WritableMap track = Arguments.createMap();
        track.putInt("id", Integer.parseInt(p("podcast.id", "1")));
        track.putString("audioUrl", podcastUrl);
        track.putString("title", p("podcast.title", "Episode"));
        track.putString("subtitle", p("podcast.subtitle", "Podcast"));
        track.putString("artworkUrl", p("podcast.artworkUrl", null));
        track.putInt("initialTime", Integer.parseInt(p("podcast.initialTime", "0")));
        Promise promise = new Promise();
        podcast.setTrack(track, promise);
        step("setTrack", promise);
        podcast.play();
        step("play");
        // The promise is reassigned inline, so step prints the new promise and not the one from
        // setTrack.
        podcast.getDuration(promise = new Promise());
        step("getDuration", promise);
        podcast.destroy();
        step("destroy");

        System.out.println("== RadioPlayerV2");
        RadioPlayerV2Module radioV2 = host.module("RadioPlayerV2");
        radioV2.setup();
        step("setup");
        WritableMap player = Arguments.createMap();
        player.putString("audioStreamingUrl", streamUrl);
        radioV2.setupPlayer(player, promise = new Promise());
        step("setupPlayer", promise);
        WritableMap info = Arguments.createMap();
        info.putString("title", p("radio.title", "Radio"));
        info.putString("subtitle", p("radio.subtitle", "Live"));
        info.putString("artworkUrl", p("radio.artworkUrl", null));
        radioV2.setNowPlayingInfo(info, promise = new Promise());
        step("setNowPlayingInfo", promise);
        radioV2.play();
        step("play");
        radioV2.destroy();
        step("destroy");

        System.out.println("== RadioPlayer");
        RadioPlayerModule radio = host.module("RadioPlayer");
        // A null value here makes play start the stream directly.
        radio.setUrlAudioPrevio(audioPrevio);
        radio.play(streamUrl, p("radio.locutora", "Locutora"), p("radio.emisora", "Emisora"));
        step("play");
        // Waits on PlayService's static flag, which becomes true once its player reports playing.
        host.until(PlayService::isPlaying);
        step("(the stream plays)");
        radio.getStatus(args -> System.out.println("   callback " + args[1]));
        int titles = Integer.parseInt(p("radio.titles", "1"));
        // Waits for radio.titles metadata events, one by default. A stream without titles makes
        // until throw after its 400 rounds.
        host.until(() -> host.events("RadioPlayerMetadataEvent").size() >= titles);
        step("(the stream's titles)");
        radio.stop();
        step("stop");
    }

    private void step(String call, Promise... promises) {
        host.run();
        System.out.println("-> " + call);
        for (Promise promise : promises) {
            // Pending if unsettled; resolved if settled with neither code nor error; rejected
            // otherwise.
            System.out.println("   promise " + (!promise.settled ? "pending"
                    : promise.code == null && promise.error == null ? "resolved " + promise.value
                    : "rejected " + promise.code + " " + promise.message));
        }
        // Events can arrive from other threads, such as the metadata reader, so the lists are read
        // under the same lock that Host.events uses.
        synchronized (host.js) {
            for (; printed < host.js.names.size(); printed++) {
                System.out.println("   JS <- " + host.js.names.get(printed) + " " + host.js.data.get(printed));
            }
        }
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // add returns false for a notification printed in an earlier step, and that one is
            // skipped.
            if (shown.add(notification)) {
                StringBuilder actions = new StringBuilder();
                for (Notification.Action action : notification.actions) {
                    actions.append(" [").append(action.title).append("]");
                }
                System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " |" + actions
                        + (notification.getLargeIcon() != null ? " | artwork" : ""));
            }
        }
    }
}
