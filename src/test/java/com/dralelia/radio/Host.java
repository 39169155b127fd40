/*
 * Test helper doing the device's part: the stand-in servers on the port the build's setting names,
 * serving a copy of stubs/ that a test may edit; a fresh process's Repo state; PlaybackService
 * bound for MediaControllers; and the main looper run on against real background threads.
 */
package com.dralelia.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.RadioStub;

final class Host {
    static Path data;
    private static HttpServer server;

    /** Starts the stand-in on a fresh copy of stubs/ and clears what an earlier test left. */
    static void start() throws Exception {
        data = Files.createTempDirectory("stub");
        for (File f : new File("stubs").listFiles((d, n) -> n.endsWith(".json")))
            Files.copy(f.toPath(), data.resolve(f.getName()));
        serve();
        RadioStub.beats.clear();
        reset();
    }

    /** Repo as a new process finds it. */
    static void reset() {
        Repo.mainFolder = null;
        Repo.folderOrder = new ArrayList<>();
        Repo.folders = new java.util.LinkedHashMap<>();
        Repo.byId = new java.util.HashMap<>();
        Repo.ads = new ArrayList<>();
        Repo.messages = new ArrayList<>();
        Repo.adsIntervalMin = 5; Repo.fadeSec = 5; Repo.duckPercent = 20; Repo.adsOn = true;
    }

    static void serve() throws Exception {
        server = RadioStub.start(Integer.parseInt(System.getProperty("radio.server").replaceAll(".*:", "")), data);
    }

    static void stop() { server.stop(0); }

    /** Creates PlaybackService and hands its binder to whoever binds it, as the system does. */
    static ServiceController<PlaybackService> service() {
        ServiceController<PlaybackService> c = Robolectric.buildService(PlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                c.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return c;
    }

    /** Destroys the service and waits for the beats it queued, so none reaches a later test. */
    static void destroy(ServiceController<PlaybackService> c) throws InterruptedException {
        c.destroy();
        ReflectionHelpers.<ExecutorService>getField(c.get(), "beats").awaitTermination(30, TimeUnit.SECONDS);
    }

    static ExoPlayer radio(PlaybackService s) { return (ExoPlayer) s.onGetSession(null).getPlayer(); }

    /** Runs the main looper for ms of its clock, letting real threads work in between. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(1);
        }
    }

    /** Runs the main looper until the condition holds, failing after 150 s of its clock. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 30000) throw new AssertionError("timed out");
            run(5);
        }
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static void tap(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) { v.performClick(); return; }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tap(((ViewGroup) v).getChildAt(i), text);
    }
}
