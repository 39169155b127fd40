/*
 * Example start, run by the README's start command and not by the test command: Robolectric
 * stands in for the device, and this class does the host's part only. With the stand-in already
 * running where radio.server points, it launches MainActivity as the launcher does, prints the
 * screen, taps a station of the main folder, and prints the player's state before and after Pause.
 */
package com.dralelia.radio;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ExoPlayer radio = Host.radio(Host.service().get());
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        Host.until(() -> Repo.loadedAt > 0 && !Repo.messages.isEmpty());
        Host.run(500);
        System.out.println("Screen:");
        for (String t : Host.texts(root)) System.out.println("  " + t.replace("\n", " / "));
        Host.tap(root, Repo.folders.get(Repo.mainFolder).get(0).name);
        Host.until(radio::isPlaying);
        Host.run(3000);
        System.out.println("Playing " + radio.getCurrentMediaItem().mediaMetadata.title + " from "
                + radio.getCurrentMediaItem().localConfiguration.uri + ": isPlaying=" + radio.isPlaying());
        Host.tap(root, "Pause");
        Host.until(() -> !radio.getPlayWhenReady());
        System.out.println("After Pause: isPlaying=" + radio.isPlaying() + ", playWhenReady=" + radio.getPlayWhenReady());
    }
}
