/*
 * Routes playback commands and state refreshes either to the Windows media bridge or to the
 * Spotify API client, depending on the musicProvider string in the config. tick copies bridge
 * state on every tick for Windows and polls the API on a worker for Spotify. Both paths pass
 * incoming state through reconcileSeek before storing it in SpotifyClientState. seekBy records a
 * short-lived PendingSeek, so positions reported just after a seek that still lag behind it are
 * replaced by the expected position for up to five seconds. providerChanged clears that record and
 * restarts or stops the bridge.
 */
package dev.cylelin.spotifycontrol.client.media;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.client.audio.WindowsVolumeController;
import dev.cylelin.spotifycontrol.client.session.CrashSafeSession;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackClockSmoother;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Single control boundary between MusiMenu and the selected music source
 * (Spotify Web API or Windows system media). Controls return a future and
 * UI callbacks stay on the caller side.
 */
@Environment(EnvType.CLIENT)
public final class MusicProviderManager {
    public static final String SPOTIFY = "SPOTIFY";
    public static final String WINDOWS = "WINDOWS";

    /**
     * Written by the futures from seekBy and read during ticks and refreshes; volatile makes
     * writes visible across threads, and reconcileSeek copies it to a local so each check uses one
     * value.
     */
    private static volatile PendingSeek pendingSeek;
    /**
     * Any musicProvider other than SPOTIFY or WINDOWS, this value included, makes isConfigured
     * return false.
     */
    public static final String UNSET = "UNSET";

    private MusicProviderManager() {
    }

    public static boolean isSpotify() {
        return SPOTIFY.equals(SpotifyConfigManager.get().musicProvider);
    }

    public static boolean isWindows() {
        return WINDOWS.equals(SpotifyConfigManager.get().musicProvider);
    }

    public static boolean isConfigured() {
        SpotifyConfig config = SpotifyConfigManager.get();
        // Windows needs no session; Spotify additionally requires hasValidSession.
        return isWindows() || (isSpotify() && config.hasValidSession());
    }

    public static void providerChanged() {
        // Cleared first so a seek made under the old provider cannot rewrite the new provider's
        // positions.
        pendingSeek = null;
        SpotifyEnvironmentAudio.settingsChanged();
        if (isWindows()) {
            // Stopping before starting restarts the bridge even if it was already running.
            WindowsMediaBridge.stop();
            WindowsMediaBridge.start();
        } else {
            WindowsVolumeController.stopAndRestore();
            WindowsMediaBridge.stop();
        }
        // Empties the display so the previous provider's track does not stay on screen.
        SpotifyClientState.get().setPlaybackState(PlaybackState.EMPTY);
    }

    public static void tick(class_310 client) {
        if (isWindows()) {
            // Invoked on every tick while Windows is selected, not only when the provider changes.
            WindowsMediaBridge.start();
            PlaybackState incoming = reconcileSeek(WindowsMediaBridge.state());
            // While CrashSafeSession keeps its restored display, incoming states are dropped
            // rather than stored.
            if (!CrashSafeSession.shouldKeepRestoredDisplay(incoming)) {
                SpotifyClientState.get().setPlaybackState(incoming);
            }
            return;
        }
        // Spotify polling also requires field_1724 to be non-null and a valid session.
        if (!isSpotify() || client.field_1724 == null || !SpotifyConfigManager.get().hasValidSession()) {
            return;
        }
        if (SpotifyClientState.get().shouldPoll()) {
            // Marked before the async work starts, so the next shouldPoll check already sees this
            // poll.
            SpotifyClientState.get().markPolled();
            // Poll on a worker thread so the client tick is not blocked.
            SpotifyClientState.get().runAsync(() -> {
                PlaybackState fetched = SpotifyApiClient.fetchPlaybackState().join();
                PlaybackState smoothed = PlaybackClockSmoother.reconcile(
                        SpotifyClientState.get().getPlaybackState(),
                        fetched,
                        System.currentTimeMillis()
                );
                PlaybackState state = reconcileSeek(smoothed);
                // Apply the result back on the client thread.
                class_310.method_1551().execute(() -> {
                    if (!CrashSafeSession.shouldKeepRestoredDisplay(state)) {
                        SpotifyClientState.get().setPlaybackState(state);
                    }
                });
            }, error -> {
            });
        }
    }

    public static CompletableFuture<Void> togglePlayback() {
        // In each control method, every provider other than WINDOWS, unset included, goes to
        // SpotifyApiClient.
        return isWindows() ? WindowsMediaBridge.command("toggle") : SpotifyApiClient.togglePlayback();
    }

    public static CompletableFuture<Void> play() {
        return isWindows() ? WindowsMediaBridge.command("play") : SpotifyApiClient.play();
    }

    public static CompletableFuture<Void> pause() {
        return isWindows() ? WindowsMediaBridge.command("pause") : SpotifyApiClient.pause();
    }

    public static CompletableFuture<Void> next() {
        return isWindows() ? WindowsMediaBridge.command("next") : SpotifyApiClient.nextTrack();
    }

    public static CompletableFuture<Void> previous() {
        return isWindows() ? WindowsMediaBridge.command("previous") : SpotifyApiClient.previousTrack();
    }

    public static CompletableFuture<Long> seekBy(long deltaMs) {
        PlaybackState current = SpotifyClientState.get().getPlaybackState();
        // Fails before sending any command, and the caller's error handler receives the exception.
        if (!current.track().hasTrack()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Nothing is currently playing"));
        }
        long durationMs = current.track().durationMs();
        // A duration of 0 or less leaves only the lower bound. For example, progress 3,000 with
        // delta -10,000 clamps to 0, and progress 175,000 with delta +10,000 on a 180,000 ms track
        // clamps to 180,000.
        long maximum = durationMs > 0 ? durationMs : Long.MAX_VALUE;
        long targetMs = Math.clamp(current.currentProgressMs() + deltaMs, 0, maximum);
        CompletableFuture<Void> command = isWindows()
                ? WindowsMediaBridge.seekTo(targetMs)
                : SpotifyApiClient.seekTo(targetMs);
        // Runs only when the command succeeds; a failed seek records no pending seek and leaves
        // the state untouched.
        return command.thenApply(ignored -> {
            long now = System.currentTimeMillis();
            pendingSeek = new PendingSeek(current.track().id(), targetMs, now, now + 5_000L);
            // Copies the snapshot taken before the command, replacing only the progress and its
            // timestamp.
            PlaybackState updated = new PlaybackState(current.track(), current.playing(),
                    targetMs, now, current.shuffle(), current.repeatMode(),
                    current.deviceId(), current.deviceName());
            SpotifyClientState.get().setPlaybackState(updated);
            return targetMs;
        });
    }

    public static CompletableFuture<Void> refresh() {
        if (isWindows()) {
            // For Windows there is nothing to fetch, because tick copies bridge state on every
            // tick.
            return CompletableFuture.completedFuture(null);
        }
        // Uses the same smoothing and seek reconciliation as the tick poll, but without the
        // CrashSafeSession check; setPlaybackState runs on whichever thread completes the fetch.
        return SpotifyApiClient.fetchPlaybackState()
                .thenApply(incoming -> PlaybackClockSmoother.reconcile(
                        SpotifyClientState.get().getPlaybackState(), incoming, System.currentTimeMillis()))
                .thenApply(MusicProviderManager::reconcileSeek)
                .thenAccept(SpotifyClientState.get()::setPlaybackState);
    }

    private static PlaybackState reconcileSeek(PlaybackState incoming) {
        PendingSeek pending = pendingSeek;
        if (pending == null) {
            return incoming;
        }
        // A different track means the seek no longer applies, so it is discarded.
        if (!incoming.track().id().equals(pending.trackId())) {
            pendingSeek = null;
            return incoming;
        }
        long now = System.currentTimeMillis();
        // The expected position advances with wall time only while playing. A seek to 60,000 made
        // 2,000 ms ago gives 62,000 when playing and 60,000 when paused.
        long expected = pending.positionMs() + (incoming.playing() ? now - pending.createdAtMs() : 0L);
        if (incoming.track().durationMs() > 0) {
            expected = Math.min(expected, incoming.track().durationMs());
        }
        long reported = incoming.currentProgressMs();
        // Overrides only a report more than 1,250 ms off, and only before expiry. Against 62,000,
        // a report of 58,000 is replaced, while 61,500 is accepted.
        if (Math.abs(reported - expected) > 1_250L && now < pending.expiresAtMs()) {
            return new PlaybackState(incoming.track(), incoming.playing(), expected, now,
                    incoming.shuffle(), incoming.repeatMode(), incoming.deviceId(), incoming.deviceName());
        }
        // Reached once the report agrees or the five seconds are over; either way the pending seek
        // ends.
        pendingSeek = null;
        return incoming;
    }

    @Environment(EnvType.CLIENT)
    private record PendingSeek(String trackId, long positionMs, long createdAtMs, long expiresAtMs) {
    }

}
