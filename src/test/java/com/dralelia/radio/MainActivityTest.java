package com.dralelia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<PlaybackService> service;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        service = Host.service();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying through Host also waits for the service's queued heartbeats, so none of them
        // lands in the next test's RadioStub.beats.
        Host.stop();
        Host.destroy(service);
    }

    private View open() throws InterruptedException {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        View root = app.get().findViewById(android.R.id.content);
        // The refresh runs on a real thread and posts back to the main looper, so the test must
        // drive the looper rather than check the views once.
        Host.until(() -> Host.texts(root).contains("Station One"));
        return root;
    }

    @Test
    public void showsTheMainFolderFirstAndNothingHidden() throws Exception {
        List<String> t = Host.texts(open());
        // The subList starts at the main folder's header, which skips the message rows above it.
        // The expected list puts the main folder before News, although Repo's order is News first.
        // It also has no other rows, so hidden entries must not show.
        assertEquals(List.of("الرئيسية", "Station One", "No Ads", "News", "News One"),
                t.subList(t.indexOf("الرئيسية"), t.size()));
    }

    @Test
    public void opensFromTheCacheWhenTheApiIsUnreachable() throws Exception {
        open();
        app.pause().stop().destroy();
        Host.reset();
        Host.stop();
        List<String> t = Host.texts(open());
        assertTrue(t.containsAll(List.of("الرئيسية", "Station One", "News One")));
        assertEquals(new File(app.get().getFilesDir(), "cache.json").lastModified(), Repo.loadedAt);
    }

    @Test
    public void showsMessagesAndFetchesThemAgainOnReturn() throws Exception {
        View root = open();
        Host.until(() -> Host.texts(root).contains("Welcome\nHello, listeners"));
        assertTrue(Host.texts(root).contains("Tonight\nLive concert at nine"));
        // No row may be blank, so messages that parse drops must not show up as empty rows.
        assertFalse(Host.texts(root).contains(""));
        Files.writeString(Host.data.resolve("messages.json"), "[{\"id\": \"4\", \"title\": \"New\", \"content\": \"Fresh\"}]");
        // Going through stop and restart triggers onRestart's fetchMessages. The old message must
        // be gone afterwards, which shows the list is rebuilt and not appended to.
        app.pause().stop().restart().resume();
        Host.until(() -> Host.texts(root).contains("New\nFresh"));
        assertFalse(Host.texts(root).contains("Welcome\nHello, listeners"));
    }

    @Test
    public void tappedStationPlaysAndTheButtonPausesAndResumes() throws Exception {
        View root = open();
        // The service's own player: commands sent through the activity's controller are checked
        // here.
        ExoPlayer radio = Host.radio(service.get());
        Host.tap(root, "Station One");
        Host.until(radio::isPlaying);
        assertEquals("m1", radio.getCurrentMediaItem().mediaId);
        assertTrue(radio.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/audio/station.wav"));
        assertTrue(Host.texts(root).contains("Pause"));
        // After playback starts, the label() call has already renamed the toggle to Pause, and
        // tapping it matches that text.
        Host.tap(root, "Pause");
        Host.until(() -> !radio.getPlayWhenReady());
        assertFalse(radio.isPlaying());
        Host.tap(root, "Play");
        Host.until(radio::isPlaying);
    }
}
