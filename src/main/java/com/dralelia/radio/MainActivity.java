/*
 * The launcher screen: shows Repo's messages and its folders, the main folder first, with their
 * stations. The cache shows at once and a refresh on a worker thread replaces it; coming back to
 * the foreground fetches messages again. Tapping a station plays it through a MediaController on
 * PlaybackService, and one button pauses and resumes.
 */
package com.dralelia.radio;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private LinearLayout list;
    private Button toggle;
    /**
     * The future is rebuilt in each onStart and released in onStop. withController reads whichever
     * future is current at the moment it is called.
     */
    private ListenableFuture<MediaController> controller;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toggle = new Button(this);
        toggle.setText("Play");
        // The toggle decides by playWhenReady rather than isPlaying, so a stream that is buffering
        // but set to play is paused by a tap.
        toggle.setOnClickListener(v -> withController(c -> {
            if (c.getPlayWhenReady()) c.pause(); else c.play();
            label(c);
        }));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(toggle);
        root.addView(scroll);
        setContentView(root);
        // The cache is loaded on the main thread and shown at once. The refresh then runs on a
        // worker thread and posts show back, because views may only be touched on the main thread.
        Repo.loadCache(this);
        show();
        new Thread(() -> { Repo.refresh(getApplicationContext()); runOnUiThread(this::show); }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new controller connects to PlaybackService by its component name, and the label is
        // synced once the connection is made.
        controller = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, PlaybackService.class))).buildAsync();
        withController(this::label);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the activity returns from stopped, never on first launch, so
        // only messages are fetched again here; folders keep their data from the onCreate refresh.
        new Thread(() -> { Repo.fetchMessages(); runOnUiThread(this::show); }).start();
    }

    @Override
    protected void onStop() {
        // If the connection is still pending, releasing cancels it. A queued withController action
        // then fails on get and is skipped.
        MediaController.releaseFuture(controller);
        super.onStop();
    }

    private void show() {
        // The whole list is rebuilt on each call, so showing the cache and then the refresh leaves
        // no duplicates.
        list.removeAllViews();
        for (Repo.Msg m : Repo.messages) text(m.title + "\n" + m.content);
        List<String> order = new ArrayList<>(Repo.folderOrder);
        // remove returns true only when mainFolder is present in the list. For example, ["News",
        // "الرئيسية"] with that main folder becomes ["الرئيسية", "News"]. A null or absent main
        // folder leaves the order as it is.
        if (order.remove(Repo.mainFolder)) order.add(0, Repo.mainFolder);
        for (String folder : order) {
            text(folder);
            // A folder listed in the order but missing from the map gets a header and no station
            // rows.
            List<Repo.Station> stations = Repo.folders.get(folder);
            if (stations != null) for (Repo.Station s : stations) {
                // The indent sets station rows apart from folder headers. Each click lambda
                // captures its own s, so each row plays its own station.
                text("    " + s.name).setOnClickListener(v -> withController(c -> {
                    // The stream URL goes in RequestMetadata, because Media3 strips a MediaItem's
                    // local configuration when a controller sends the item to the session.
                    c.setMediaItem(new MediaItem.Builder().setMediaId(s.id)
                            .setMediaMetadata(new MediaMetadata.Builder().setTitle(s.name).build())
                            .setRequestMetadata(new MediaItem.RequestMetadata.Builder()
                                    .setMediaUri(Uri.parse(s.url)).build())
                            .build());
                    // prepare loads the new item before play starts it. label then shows Pause,
                    // because play has just set playWhenReady.
                    c.prepare();
                    c.play();
                    label(c);
                }));
            }
        }
    }

    /**
     * Returns the new row so that the caller can attach a click handler to it.
     */
    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        list.addView(t);
        return t;
    }

    private void label(MediaController c) { toggle.setText(c.getPlayWhenReady() ? "Pause" : "Play"); }

    /** Runs the action on the main thread once the controller has connected. */
    private void withController(Consumer<MediaController> action) {
        // The future is copied into a local so the listener gets the controller it was added to,
        // even if a later onStart replaces the field. Errors from get, such as a cancelled or
        // failed connection, are swallowed and the action is skipped.
        ListenableFuture<MediaController> f = controller;
        f.addListener(() -> {
            try { action.accept(f.get()); } catch (Exception ignored) {}
        }, ContextCompat.getMainExecutor(this));
    }
}
