package dev.cylelin.spotifycontrol.client.audio;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;

import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Fades the Spotify playback device volume in small steps. */
@Environment(EnvType.CLIENT)
public final class SpotifyVolumeController {
    private static final int MAX_FADE_STEPS = 20;
    private static final AtomicLong FADE_GENERATION = new AtomicLong();
    private static volatile int estimatedVolume = -1;
    private static volatile int targetVolume = -1;

    private SpotifyVolumeController() {
    }

    /**
     * Returns early when the target equals the current target, even if that fade is still running.
     * A new generation cancels any older fade at its next step.
     */
    public static void fadeTo(int requestedVolume, int durationSeconds) {
        int target = Math.clamp(requestedVolume, 0, 100);
        if (target == targetVolume) {
            return;
        }

        targetVolume = target;
        long generation = FADE_GENERATION.incrementAndGet();
        int fallbackStart = Math.clamp(SpotifyConfigManager.get().spotifyVolumePercent, 0, 100);
        // Example: 3 s gives 3000 ms and 7 steps 428 ms apart. 15 s gives 37 steps, capped at 20,
        // 750 ms apart.
        int durationMs = Math.clamp(durationSeconds, 1, 15) * 1000;
        int steps = Math.clamp(durationMs / 400, 2, MAX_FADE_STEPS);
        long stepDelayMs = Math.max(250L, (long) durationMs / steps);

        Thread.startVirtualThread(() -> {
            // Only the first fade reads the device volume, blocking this virtual thread. If the
            // read fails, the configured normal volume is used as the start.
            int start = estimatedVolume;
            if (start < 0) {
                try {
                    start = SpotifyApiClient.fetchVolume().join();
                    estimatedVolume = start;
                } catch (CompletionException error) {
                    SpotifyControlMod.LOGGER.debug("Unable to read Spotify device volume before fade", error);
                    start = fallbackStart;
                }
            }

            for (int step = 1; step <= steps; step++) {
                if (FADE_GENERATION.get() != generation) {
                    return;
                }

                float progress = step / (float) steps;
                // A smoothstep easing avoids perceptible jumps at the start/end of the fade.
                float eased = progress * progress * (3.0f - 2.0f * progress);
                // Smoothstep from start to target. The final step has progress 1, so it lands
                // exactly on the target.
                int volume = Math.round(start + ((target - start) * eased));
                try {
                    SpotifyApiClient.setVolume(volume).join();
                    estimatedVolume = volume;
                    if (step < steps) {
                        Thread.sleep(stepDelayMs);
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (CompletionException error) {
                    SpotifyControlMod.LOGGER.debug("Spotify volume fade stopped", error);
                    // Clearing the target lets a later request for the same volume be sent again.
                    targetVolume = -1;
                    SpotifyClientState.get().showError(error);
                    return;
                }
            }
        });
    }

    public static void setImmediately(int requestedVolume) {
        int volume = Math.clamp(requestedVolume, 0, 100);
        targetVolume = volume;
        // Bumping the generation stops any fade in progress before this volume is sent.
        FADE_GENERATION.incrementAndGet();
        SpotifyApiClient.setVolume(volume).thenRun(() -> estimatedVolume = volume).exceptionally(error -> {
            targetVolume = -1;
            SpotifyClientState.get().showError(error);
            return null;
        });
    }
}
