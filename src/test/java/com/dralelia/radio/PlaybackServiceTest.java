/*
 * Tests PlaybackService's ad breaks, fades, retries, heartbeats, task removal and teardown. Each
 * test drives the service the way a user would, through taps on MainActivity. Reflection reads the
 * private fields adPlayer, handler, adTick and beats, so renaming any of them in PlaybackService
 * breaks these tests. Listeners added in setUp record which ads started and how many errors the
 * radio player raised, and the tests assert on those counts.
 */
package com.dralelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.RadioStub;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private ServiceController<PlaybackService> service;
    private ExoPlayer radio, ad;
    private View root;
    /**
     * Holds the query string of each ad's URI, for example "a1", in the order the ad player
     * reached them.
     */
    private final List<String> adsPlayed = new ArrayList<>();
    /**
     * Counts only the radio player's errors; errors from the ad player are not counted.
     */
    private int errors;

    @Before
    public void setUp() throws Exception {
        Host.start();
        service = Host.service();
        radio = Host.radio(service.get());
        ad = ReflectionHelpers.getField(service.get(), "adPlayer");
        ad.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
                // A transition to no item, such as when the ad playlist is cleared, is skipped so
                // that only real ads are recorded.
                if (item != null) adsPlayed.add(item.localConfiguration.uri.getQuery());
            }
        });
        radio.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException e) { errors++; }
        });
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
        Host.destroy(service);
    }

    private void open() throws InterruptedException {
        root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        Host.until(() -> Host.texts(root).contains("Station One"));
    }

    private void play(String station) throws InterruptedException {
        Host.tap(root, station);
        Host.until(radio::isPlaying);
    }

    /**
     * True while the adTick runnable is posted on the service's handler; the tests expect it to
     * stay posted between breaks.
     */
    private boolean tickPending() {
        Handler h = ReflectionHelpers.getField(service.get(), "handler");
        return h.hasCallbacks(ReflectionHelpers.getField(service.get(), "adTick"));
    }

    private void breakStation() throws Exception {
        Path radios = Host.data.resolve("radios.json");
        Files.writeString(radios, Files.readString(radios).replace("Station One\", \"url\": \"{base}/audio/station", "Station One\", \"url\": \"{base}/audio/missing"));
    }

    @Test
    public void adBreakDucksTheRadioPlaysEnabledAdsInTurnAndRestores() throws Exception {
        open();
        play("Station One");
        Host.until(ad::isPlaying);
        assertEquals(List.of("a1"), adsPlayed);
        // During the ad the radio sits at 0.2 of full volume.
        assertEquals(0.2f, radio.getVolume(), 0.001f);
        // Once the ad ends, the ad player is emptied and the radio's volume is back at 1. The tick
        // must still be pending so that a second break follows.
        Host.until(() -> ad.getMediaItemCount() == 0 && radio.getVolume() == 1f);
        assertTrue(tickPending());
        Host.until(ad::isPlaying);
        // The second break plays the next enabled ad, a2, rather than a1 again, so ads take turns.
        assertEquals(List.of("a1", "a2"), adsPlayed);
    }

    @Test
    public void noBreakWhereTheStationOrTheSettingsTurnAdsOff() throws Exception {
        open();
        play("No Ads");
        // 65 s of looper clock covers more than one minute of ticks with no ad for the No Ads
        // station.
        Host.run(65_000);
        // Sets a one-minute interval with ads switched off. The next station must then also pass
        // 65 s with no break, and the radio must stay at full volume.
        Files.writeString(Host.data.resolve("settings.json"), "{\"ads_interval_minutes\": 1, \"ads_enabled\": false}");
        assertTrue(tickPending());
        play("Station One");
        Host.run(65_000);
        assertTrue(tickPending());
        assertEquals(List.of(), adsPlayed);
        assertEquals(1f, radio.getVolume(), 0f);
    }

    @Test
    public void pausingDuringTheFadeOrTheAdStopsItAndRestoresVolume() throws Exception {
        open();
        play("Station One");
        // A volume below 1 with no ad yet means the fade-out has begun; Pause lands in the middle
        // of it.
        Host.until(() -> radio.getVolume() < 1f);
        Host.tap(root, "Pause");
        Host.until(() -> !radio.getPlayWhenReady());
        Host.run(3000);
        assertEquals(List.of(), adsPlayed);
        assertEquals(1f, radio.getVolume(), 0f);
        // The toggle now reads Play, so play() taps it and waits for playback to resume.
        play("Play");
        Host.until(ad::isPlaying);
        Host.tap(root, "Pause");
        Host.until(() -> !radio.getPlayWhenReady());
        assertFalse(ad.isPlaying());
        // Pausing during an ad must stop the ad, empty the ad playlist and bring the radio back to
        // full volume.
        assertEquals(0, ad.getMediaItemCount());
        assertEquals(1f, radio.getVolume(), 0f);
    }

    @Test
    public void brokenStreamIsRebuiltFromRefreshedData() throws Exception {
        breakStation();
        open();
        Files.copy(Path.of("stubs/radios.json"), Host.data.resolve("radios.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        play("Station One");
        assertEquals(1, errors);
        assertEquals("m1", radio.getCurrentMediaItem().mediaId);
        assertTrue(radio.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("station.wav"));
    }

    @Test
    public void streamThatKeepsFailingIsRetriedTwice() throws Exception {
        breakStation();
        open();
        Host.tap(root, "Station One");
        // Three errors means the first failure plus two retries. Five more seconds with no fourth
        // error shows the retries stop there.
        Host.until(() -> errors == 3);
        Host.run(5000);
        assertEquals(3, errors);
    }

    @Test
    public void playingAndPausingSendHeartbeatsWithOneIdStationFolderAndVersion() throws Exception {
        open();
        play("Station One");
        Host.until(() -> !RadioStub.beats.isEmpty());
        Host.tap(root, "Pause");
        // Waits for a beat carrying p=0, because the pause beat is sent after playWhenReady turns
        // false.
        Host.until(() -> !radio.getPlayWhenReady() && RadioStub.beats.get(RadioStub.beats.size() - 1).contains("&p=0"));
        String id = service.get().getSharedPreferences("stats", 0).getString("id", null);
        String station = "&v=1&s=Station+One&n=" + URLEncoder.encode("الرئيسية", "UTF-8");
        // The first and the last beat use the same id, the one stored in the "stats" preferences.
        // Both also carry v=1, the station name and the URL-encoded main folder; only p differs, 1
        // when playing and 0 when paused.
        assertEquals("id=" + id + "&p=1" + station, RadioStub.beats.get(0));
        assertEquals("id=" + id + "&p=0" + station, RadioStub.beats.get(RadioStub.beats.size() - 1));
    }

    @Test
    public void closingTheTaskStopsTheServiceOnlyWhenNotSetToPlay() throws Exception {
        open();
        play("Station One");
        // Removing the task while playback is set to play must leave the service running. After
        // Pause, the same call must stop it.
        service.get().onTaskRemoved(null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Host.tap(root, "Pause");
        Host.until(() -> !radio.getPlayWhenReady());
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void destroyCancelsTheTickAndReleasesSessionAndPlayers() throws Exception {
        open();
        play("Station One");
        assertTrue(tickPending());
        assertFalse(service.get().getSessions().isEmpty());
        // This destroy comes directly from the controller, and the assertions after it check that
        // the tick is cancelled and that the session and both players are released.
        service.destroy();
        assertFalse(tickPending());
        assertTrue(service.get().getSessions().isEmpty());
        assertTrue(radio.isReleased());
        assertTrue(ad.isReleased());
    }
}
