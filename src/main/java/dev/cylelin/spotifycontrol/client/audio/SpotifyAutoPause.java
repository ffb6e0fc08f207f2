/*
 * Pauses playback when a configured condition begins and resumes it when the condition ends, but
 * only if the mod made the pause itself. Checks run on every eleventh tick and act only when the
 * combined condition changes.
 */
package dev.cylelin.spotifycontrol.client.audio;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpotifyAutoPause {
    private static boolean conditionActive;
    private static boolean pausedByMod;
    private static int cooldown;

    private SpotifyAutoPause() {}

    public static void tick(class_310 minecraft) {
        // The decrement always runs first, so with cooldown at 10 the next ten ticks return and
        // the eleventh evaluates; while the provider is unconfigured, cooldown keeps falling below
        // zero.
        if (cooldown-- > 0 || !MusicProviderManager.isConfigured()) return;
        cooldown = 10;
        SpotifyConfig config = SpotifyConfigManager.get();
        boolean shouldPause = config.autoPauseWhenGamePaused && minecraft.method_1493()
                || config.autoPauseWhenUnfocused && !minecraft.method_1569()
                || config.autoPauseOnDeath && minecraft.field_1724 != null && !minecraft.field_1724.method_5805();
        // Only transitions act, so a condition that holds across many checks sends a single pause.
        if (shouldPause == conditionActive) return;
        conditionActive = shouldPause;
        // If playback was already stopped when the condition began, pausedByMod stays false and no
        // resume follows.
        if (shouldPause && SpotifyClientState.get().getPlaybackState().playing()) {
            // The flag is set before the request completes and failures are only logged, so a
            // failed pause still leads to a resume attempt once the condition ends.
            pausedByMod = true;
            MusicProviderManager.pause()
                    .exceptionally(error -> {
                        SpotifyControlMod.LOGGER.debug("Auto-pause failed", error);
                        return null;
                    });
        } else if (!shouldPause && pausedByMod) {
            pausedByMod = false;
            MusicProviderManager.play()
                    .exceptionally(error -> {
                        SpotifyControlMod.LOGGER.debug("Auto-resume failed", error);
                        return null;
                    });
        }
    }
}
