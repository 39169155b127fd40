/*
 * Runs background radio playback through a media session and periodically interrupts it with ads
 * on a second player while the radio volume is lowered. Station, ad and timing data come from the
 * static state in Repo, loaded from cache on creation and refreshed on worker threads whose
 * results are applied on the main-thread handler. Player listeners drive the ad cycle: when
 * playback starts, a tick is scheduled. The tick refreshes data and may start an ad, and the ad's
 * end or error fades the radio back up and schedules the next tick. Stream errors trigger a
 * bounded retry that rebuilds the current item from refreshed station data.
 */
package com.dralelia.radio;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@UnstableApi
public class PlaybackService extends MediaSessionService {
    /**
     * The session controls only radio; adPlayer is built without audio-focus handling so it can
     * sound over the radio stream.
     */
    private ExoPlayer radio, adPlayer;
    private MediaSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last volume applied to radio through setVol; fades start from this value, so volume changes
     * must go through setVol to keep it accurate.
     */
    private float vol = 1f;
    /**
     * adIndex rotates through enabled ads across breaks; retries counts error retries for the item
     * whose media id is in retryId.
     */
    private int adIndex = 0, retries = 0;
    /**
     * True from the moment an ad break is chosen until endAd or stopAd, including the lowering
     * fade before the ad player starts.
     */
    private boolean adActive = false;
    private String retryId = "";
    /** Set in onDestroy, so that results posted back by refresh threads afterwards are dropped. */
    private boolean destroyed = false;
    private final ExecutorService beats = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Populates Repo from the on-disk cache before any network refresh, so station lookups can
        // work without a connection.
        Repo.loadCache(this);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        radio = new ExoPlayer.Builder(this)
                .setAudioAttributes(attrs, true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        adPlayer = new ExoPlayer.Builder(this)
                .setAudioAttributes(attrs, false)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        session = new MediaSession.Builder(this, radio)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public ListenableFuture<List<MediaItem>> onAddMediaItems(
                            MediaSession mediaSession, MediaSession.ControllerInfo controllerInfo,
                            List<MediaItem> items) {
                        List<MediaItem> out = new ArrayList<>();
                        for (MediaItem it : items) {
                            // Items that carry a URI only in their request metadata get it copied
                            // onto the item itself so the player has something to load; other
                            // items pass through unchanged.
                            if (it.requestMetadata.mediaUri != null) {
                                out.add(it.buildUpon().setUri(it.requestMetadata.mediaUri).build());
                            } else out.add(it);
                        }
                        return Futures.immediateFuture(out);
                    }
                }).build();

        radio.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (playing) scheduleAd();
                beat(playing);
            }
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Pausing or stopping cancels the pending tick and aborts any ad in progress,
                // restoring full radio volume.
                if (!playWhenReady) { cancelAd(); stopAd(); }
            }
            @Override
            public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
                // The rebuild in handleError keeps the same media id, so it does not reset its own
                // retry counter; only moving to a different item does.
                if (item == null || !item.mediaId.equals(retryId)) retries = 0;
                scheduleAd();
            }
            @Override
            public void onPlayerError(PlaybackException e) { handleError(); }
        });

        adPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // A finished or a failed ad both end the break; the adActive check ignores events
                // after stopAd has already cleared the player.
                if (state == Player.STATE_ENDED && adActive) endAd();
            }
            @Override
            public void onPlayerError(PlaybackException e) { if (adActive) endAd(); }
        });
    }

    /**
     * Reports the play state with the current station and its folder; Stats.beat blocks on the
     * network, so beats go out one after another on their own thread, in order and with one id.
     */
    private void beat(boolean playing) {
        MediaItem cur = radio.getCurrentMediaItem();
        Repo.Station s = cur == null ? null : Repo.byId.get(cur.mediaId);
        beats.execute(() -> {
            int vcode = 0;
            try { vcode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
            Stats.beat(Stats.anonId(this), s == null ? null : s.name, s == null ? null : s.folder, playing, vcode);
        });
    }

    private void handleError() {
        MediaItem cur = radio.getCurrentMediaItem();
        // With retries already at 2 the error is left to stand, so each item gets at most two
        // rebuilds.
        if (cur == null || retries >= 2) return;
        retries++;
        retryId = cur.mediaId;
        final String id = retryId;
        // The refresh does network I/O, so it runs on its own thread, while the player is touched
        // only from the main handler.
        new Thread(() -> {
            Repo.refresh(getApplicationContext());
            handler.post(() -> {
                Repo.Station s = Repo.byId.get(id);
                if (destroyed || s == null) return;
                radio.setMediaItem(new MediaItem.Builder().setMediaId(s.id).setUri(s.url)
                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(s.name).setArtist("Example Radio").build()).build());
                radio.prepare();
                radio.play();
            });
        }).start();
    }

    /**
     * One shared Runnable instance lets cancelAd remove the pending tick by identity.
     */
    private final Runnable adTick = this::onAdTick;

    private void cancelAd() { handler.removeCallbacks(adTick); }

    private void scheduleAd() {
        cancelAd();
        if (!radio.isPlaying() && !radio.getPlayWhenReady()) return;
        int min = Math.max(1, Repo.adsIntervalMin);
        // With adsIntervalMin 5 the tick fires after 300000 ms; the value is read at scheduling
        // time.
        handler.postDelayed(adTick, min * 60_000L);
    }

    private void onAdTick() {
        if (adActive) return;
        if (!radio.getPlayWhenReady()) return;
        // Ads and settings are refreshed before each break, and the decision is then made back on
        // the main thread.
        new Thread(() -> { Repo.refresh(getApplicationContext()); handler.post(this::startAdIfAllowed); }).start();
    }

    private void startAdIfAllowed() {
        // A break already chosen after an earlier tick's refresh is not started a second time.
        if (adActive || destroyed) return;
        MediaItem cur = radio.getCurrentMediaItem();
        Repo.Station s = cur == null ? null : Repo.byId.get(cur.mediaId);
        List<Repo.Ad> active = new ArrayList<>();
        for (Repo.Ad a : Repo.ads) if (a.enabled) active.add(a);
        // If the radio stopped meanwhile, the station is unknown or excludes ads, ads are off
        // globally, or none is enabled, the break is skipped and the next tick scheduled.
        if (!radio.getPlayWhenReady() || s == null || !s.ads || !Repo.adsOn || active.isEmpty()) {
            scheduleAd(); return;
        }
        // Round-robin: with three enabled ads and adIndex 4, the ad at index 1 plays and adIndex
        // becomes 5.
        final Repo.Ad ad = active.get((adIndex++) % active.size());
        adActive = true;
        // With duckPercent 20 and fadeSec 5, the radio fades to 0.2 over 100 steps of 50 ms before
        // the ad starts.
        fade(Repo.duckPercent / 100f, Repo.fadeSec * 1000L, () -> {
            // stopAd may have cleared adActive during the fade, in which case the ad is not
            // started.
            if (!adActive) return;
            adPlayer.setVolume(1f);
            adPlayer.setMediaItem(MediaItem.fromUri(ad.source));
            adPlayer.prepare();
            adPlayer.play();
        });
    }

    private void endAd() {
        adActive = false;
        adPlayer.stop();
        adPlayer.clearMediaItems();
        // The next tick is scheduled only once the radio has faded back to full volume.
        fade(1f, Repo.fadeSec * 1000L, this::scheduleAd);
    }

    private void stopAd() {
        if (!adActive) { setVol(1f); return; }
        adActive = false;
        adPlayer.stop();
        adPlayer.clearMediaItems();
        // Bumping the token abandons any running fade, so neither its further steps nor its
        // completion callback run.
        fadeToken++;
        setVol(1f);
    }

    private void setVol(float v) { vol = v; radio.setVolume(v); }

    private int fadeToken = 0;
    /**
     * Each step sets from plus the fraction i/steps of the distance, clamped so the last step
     * lands on the target; a newer fade, stopAd or onDestroy invalidates this one through fadeToken.
     * Under 50 ms, e.g. fadeSec 0, there is a single step straight to the target.
     */
    private void fade(float to, long ms, Runnable done) {
        final int tok = ++fadeToken;
        final float from = vol;
        final long steps = Math.max(1, ms / 50);
        handler.post(new Runnable() {
            long i = 0;
            @Override public void run() {
                if (tok != fadeToken) return;
                i++;
                setVol(from + (to - from) * Math.min(1f, (float) i / steps));
                if (i >= steps) { if (done != null) done.run(); }
                else handler.postDelayed(this, 50);
            }
        });
    }

    @Nullable @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) { return session; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task stops the service only when playback is not set to continue.
        if (!radio.getPlayWhenReady()) stopSelf();
    }

    @Override
    public void onDestroy() {
        // The pending tick is removed, running fades are abandoned and later posts from refresh
        // threads are dropped, so none runs against released players.
        cancelAd();
        fadeToken++;
        destroyed = true;
        session.release();
        radio.release();
        adPlayer.release();
        beats.shutdown();
        super.onDestroy();
    }
}
