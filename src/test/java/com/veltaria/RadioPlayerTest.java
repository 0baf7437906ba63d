/*
 * Robolectric tests that drive the RadioPlayer native module through the Host helper. They check
 * what reaches JS (status and metadata events), the foreground notification of PlayService, and
 * which ShadowMediaPlayer is playing. Each test first registers its URLs with Host as playable or
 * unplayable. It then calls play and waits for a status before asserting. Phone calls are
 * simulated by setting call states on the shadow TelephonyManager. The metadata tests have Host
 * serve a byte body built from ICY blocks.
 */
package com.veltaria;

import static com.veltaria.AppTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.veltaria.services.PlayService;
import com.veltaria.services.radioplayer.RadioPlayerEvent;
import com.veltaria.services.radioplayer.RadioPlayerModule;
import com.veltaria.services.radioplayer.player.RadioPlayerBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** RadioPlayerModule and PlayService. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    /**
     * Loopback port 9; each test registers this address with Host before playing it, so
     * Host.playable or Host.unplayable decides what it does.
     */
    private static final String URL = "http://127.0.0.1:9/radio";
    private final Host host = new Host();
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host, module
     * and telephony shadow.
     */
    private final RadioPlayerModule radio = host.module("RadioPlayer");
    private final TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * The "status" value of each RadioPlayerStatusEvent, in the order JS received them; the last
     * entry is the current state.
     */
    private List<String> statuses() {
        return values(host.events("RadioPlayerStatusEvent"), "status");
    }

    private void playUntil(String status) {
        // The title and subtitle here are the ones the notification test expects to see.
        radio.play(URL, "Locutora", "Emisora");
        host.until(() -> statuses().contains(status));
    }

    /** The MediaPlayer that plays now, if any. */
    private DataSource playing() {
        // Returns the data source of the first player in STARTED state, or null when none is
        // started, as after a stop or while preparing.
        for (ShadowMediaPlayer player : host.players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return player.getDataSource();
            }
        }
        return null;
    }

    @Test
    public void playsInTheForegroundAndItsStopActionEndsIt() {
        // 3_600_000 ms is one hour, so the stream does not complete during the test.
        Host.playable(URL, 3_600_000);
        List<RadioPlayerEvent> broadcasts = new ArrayList<>();
        // Only the event code is kept; the parameters are dropped.
        new RadioPlayerBroadcastReceiver((code, parameters) -> broadcasts.add(code), host.app).register();
        playUntil("PLAYING");
        PlayService service = host.service(PlayService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Locutora", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Emisora", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(com.veltaria.R.drawable.ic_notificacion, notification.getSmallIcon().getResId());
        assertEquals("com.veltaria.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Detener", notification.actions[0].title);
        assertEquals(com.veltaria.R.drawable.exo_notification_stop, notification.actions[0].getIcon().getResId());

        // Sends the stop action's saved intent back to the service, as tapping the action would.
        host.start(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        host.run();
        // The last status is read because earlier entries include LOADING and PLAYING.
        assertEquals("STOPPED", statuses().get(statuses().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts.contains(RadioPlayerEvent.SERVICIO_QUIERE_MORIR));
        assertTrue(host.isDestroyed(service));
        assertFalse(PlayService.isPlaying());
        assertEquals(null, playing());
    }

    @Test
    public void theAudioBeforeTheStreamPlaysFirst() {
        String ad = "http://127.0.0.1:9/ad.mp3";
        Host.playable(URL, 3_600_000);
        // The ad is registered as 3000 ms long.
        Host.playable(ad, 3000);
        radio.setUrlAudioPrevio(ad);
        long start = SystemClock.uptimeMillis();
        radio.play(URL, "Locutora", "Emisora");
        // The first player to start must be the ad, not the stream.
        host.until(() -> playing() != null);
        assertEquals(DataSource.toDataSource(ad), playing());
        // No status is sent while the ad plays; statuses begin only with the stream.
        assertTrue(statuses().isEmpty());
        host.until(() -> statuses().contains("PLAYING"));
        // PLAYING came at least the ad's 3000 ms after play on the uptime clock.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertEquals(DataSource.toDataSource(URL), playing());
    }

    @Test
    public void aFailingAudioBeforeTheStreamStillStartsTheStream() {
        String ad = "http://127.0.0.1:9/missing-ad.mp3";
        Host.playable(URL, 3_600_000);
        Host.unplayable(ad);
        radio.setUrlAudioPrevio(ad);
        playUntil("PLAYING");
        assertEquals(DataSource.toDataSource(URL), playing());
    }

    @Test
    public void aStreamThatFailsSendsErrorAndACallAfterwardsStartsNothing() {
        Host.unplayable(URL);
        playUntil("ERROR");
        assertFalse(PlayService.isPlaying());
        // Ringing then idle would normally resume a stream stopped by a call, but after an error
        // nothing may restart.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.run();
        // Exactly one entry, so the call added neither STOPPED nor PLAYING.
        assertEquals(java.util.Arrays.asList("ERROR"), statuses());
    }

    @Test
    public void aPhoneCallStopsTheStreamAndItsEndPlaysItAgain() {
        Host.playable(URL, 3_600_000);
        playUntil("PLAYING");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run();
        assertEquals("STOPPED", statuses().get(statuses().size() - 1));
        // Answered, then hung up: idle after a call-stopped stream plays it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.run();
        assertEquals("PLAYING", statuses().get(statuses().size() - 1));
        assertEquals(DataSource.toDataSource(URL), playing());
    }

    @Test
    public void aCallWhileLoadingStopsTheStreamAndItsEndPlaysIt() {
        // MediaInfo(duration, preparationDelay): one hour long with a 1000 ms preparation delay,
        // so the stream stays LOADING long enough for the call to arrive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
        playUntil("LOADING");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.until(() -> statuses().contains("STOPPED"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.until(() -> statuses().contains("PLAYING"));
        assertFalse(statuses().contains("ERROR"));
        assertEquals(DataSource.toDataSource(URL), playing());
    }

    @Test
    public void playingAnotherStationSwitchesToIt() {
        String other = "http://127.0.0.1:9/other";
        Host.playable(URL, 3_600_000);
        Host.playable(other, 3_600_000);
        playUntil("PLAYING");
        radio.play(other, "Otra", "Emisora");
        // lastIndexOf exceeds indexOf only once a second PLAYING exists, for the other station.
        host.until(() -> statuses().lastIndexOf("PLAYING") > statuses().indexOf("PLAYING"));
        assertEquals(DataSource.toDataSource(other), playing());
        assertFalse(statuses().contains("ERROR"));
    }

    /**
     * Builds one ICY interval: 16 zero audio bytes, a length byte counting 16-byte units, then the
     * text padded with zeros. "StreamTitle='First song';" is 25 bytes, so length is (25+15)/16 = 2
     * and the block is 16+1+32 = 49 bytes. An empty string gives length 0 and a 17-byte block with
     * no metadata.
     */
    private static byte[] icyBlock(String metadata) {
        byte[] text = metadata.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int length = (text.length + 15) / 16;
        byte[] block = new byte[16 + 1 + length * 16];
        block[16] = (byte) length;
        System.arraycopy(text, 0, block, 17, text.length);
        return block;
    }

    @Test
    public void theStreamsTitlesReachJs() throws Exception {
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        // The empty middle block must produce no event, so the first two events carry the two
        // titles.
        for (String metadata : new String[] {"StreamTitle='First song';", "", "StreamTitle='Second song';StreamUrl='';"}) {
            stream.write(icyBlock(metadata));
        }
        // The icy-metaint value of 16 matches the 16 audio bytes at the start of each block.
        String url = Host.serve(stream.toByteArray(), "icy-metaint", "16");
        Host.playable(url, 3_600_000);
        radio.play(url, "Locutora", "Emisora");
        host.until(() -> host.events("RadioPlayerMetadataEvent").size() >= 2);
        // The request asked for interleaved metadata with Icy-MetaData set to 1.
        assertEquals("1", Host.lastRequest.getFirst("Icy-MetaData"));
        assertEquals(java.util.Arrays.asList("METADATA_UPDATE", "METADATA_UPDATE"),
                values(host.events("RadioPlayerMetadataEvent"), "event").subList(0, 2));
        assertEquals(java.util.Arrays.asList("First song", "Second song"),
                values(host.events("RadioPlayerMetadataEvent"), "title").subList(0, 2));
    }

    @Test
    public void aStreamWithoutTitlesSendsMetadataError() throws Exception {
        // 64 zero bytes with no icy-metaint header, so no titles can be found.
        String url = Host.serve(new byte[64]);
        Host.playable(url, 3_600_000);
        radio.play(url, "Locutora", "Emisora");
        host.until(() -> !host.events("RadioPlayerMetadataEvent").isEmpty());
        assertEquals("METADATA_ERROR", host.events("RadioPlayerMetadataEvent").get(0).getString("event"));
    }
}
