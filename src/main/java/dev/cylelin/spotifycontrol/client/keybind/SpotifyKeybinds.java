/*
 * Registers fourteen keybindings under one shared category when the class initializes, then turns
 * their presses into music actions once per client tick. handleClientTick drains the bindings in a
 * fixed order. Screen openers, mini player, play/pause, next and previous are always processed,
 * while seek, shuffle, repeat and volume wait until a provider is configured. Playback changes run
 * through SpotifyClientState.runAsync, where the worker blocks on the provider future and usually
 * on a state refresh before returning. Failures from those tasks are handed to showError.
 */
package dev.cylelin.spotifycontrol.client.keybind;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.client.audio.SpotifyVolumeController;
import dev.cylelin.spotifycontrol.client.audio.WindowsVolumeController;
import dev.cylelin.spotifycontrol.client.config.SpotifyConfigScreen;
import dev.cylelin.spotifycontrol.client.config.SpotifyProviderScreen;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.client.screen.MusiMenuRadialScreen;
import dev.cylelin.spotifycontrol.client.screen.SpotifyConnectScreen;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpotifyKeybinds {
    /**
     * Must stay above the bindings: static fields initialize in textual order and register reads
     * CATEGORY, so moving it below would register every binding with a null category.
     */
    public static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("musimenu", "spotify"));

    /**
     * Each binding is registered as a side effect of class initialization; the translation key
     * becomes "key.spotifycontrol." plus the name, and the GLFW constant is only the default key.
     */
    public static final class_304 TOGGLE_PLAY_PAUSE = register("toggle_play_pause", GLFW.GLFW_KEY_P);
    public static final class_304 NEXT_TRACK = register("next_track", GLFW.GLFW_KEY_RIGHT_BRACKET);
    public static final class_304 PREVIOUS_TRACK = register("previous_track", GLFW.GLFW_KEY_LEFT_BRACKET);
    public static final class_304 SEEK_BACKWARD = register("seek_backward", GLFW.GLFW_KEY_COMMA);
    public static final class_304 SEEK_FORWARD = register("seek_forward", GLFW.GLFW_KEY_PERIOD);
    public static final class_304 TOGGLE_SHUFFLE = register("toggle_shuffle", GLFW.GLFW_KEY_U);
    public static final class_304 CYCLE_REPEAT = register("cycle_repeat", GLFW.GLFW_KEY_R);
    public static final class_304 HOLD_QUEUE = register("hold_queue", GLFW.GLFW_KEY_J);
    public static final class_304 VOLUME_UP = register("volume_up", GLFW.GLFW_KEY_EQUAL);
    public static final class_304 VOLUME_DOWN = register("volume_down", GLFW.GLFW_KEY_MINUS);
    public static final class_304 TOGGLE_MINI_PLAYER = register("toggle_mini_player", GLFW.GLFW_KEY_M);
    public static final class_304 OPEN_CONNECT_SCREEN = register("open_connect_screen", GLFW.GLFW_KEY_O);
    public static final class_304 OPEN_SETTINGS = register("open_settings", GLFW.GLFW_KEY_K);
    public static final class_304 OPEN_RADIAL_MENU = register("open_radial_menu", GLFW.GLFW_KEY_G);

    private SpotifyKeybinds() {
    }

    /**
     * The empty body is enough: calling it forces class initialization, which runs every register
     * call above.
     */
    public static void initialize() {
    }

    /** Registers a keybinding under the shared MusiMenu category. */
    private static class_304 register(String name, int defaultKey) {
        // Returns the handle from KeyBindingHelper, which is the object stored in the public
        // fields and polled in handleClientTick.
        return KeyBindingHelper.registerKeyBinding(new class_304(
                "key.spotifycontrol." + name,
                class_3675.class_307.field_1668,
                defaultKey,
                CATEGORY
        ));
    }

    /**
     * Each while loop keeps calling method_1436 until it returns false, so several presses queued
     * in one tick each trigger their action.
     */
    public static void handleClientTick(class_310 client) {
        // Screen-opening bindings are drained even while a screen is open.
        while (OPEN_RADIAL_MENU.method_1436()) {
            // When field_1755 is non-null the press is still consumed but nothing opens, so it is
            // not replayed once the screen closes.
            if (client.field_1755 == null) {
                client.method_1507(new MusiMenuRadialScreen(null));
            }
        }

        while (OPEN_CONNECT_SCREEN.method_1436()) {
            // Any provider other than Spotify, including an unset one, gets the provider screen;
            // field_1755 is passed as the parent in both cases.
            client.method_1507(MusicProviderManager.isSpotify()
                    ? new SpotifyConnectScreen(client.field_1755)
                    : new SpotifyProviderScreen(client.field_1755, false));
        }

        while (OPEN_SETTINGS.method_1436()) {
            client.method_1507(new SpotifyConfigScreen(client.field_1755));
        }

        while (TOGGLE_MINI_PLAYER.method_1436()) {
            toggleMiniPlayer();
        }

        while (TOGGLE_PLAY_PAUSE.method_1436()) {
            requestTogglePlayback();
        }

        while (NEXT_TRACK.method_1436()) {
            requestNextTrack();
        }

        while (PREVIOUS_TRACK.method_1436()) {
            requestPreviousTrack();
        }

        // Everything below is skipped without a status message while no provider is configured;
        // the loops above either need no provider or report it themselves.
        if (!MusicProviderManager.isConfigured()) {
            return;
        }

        while (SEEK_BACKWARD.method_1436()) {
            // One press moves 10,000 ms (10 s) backward or forward.
            seekBy(-10_000L);
        }

        while (SEEK_FORWARD.method_1436()) {
            seekBy(10_000L);
        }

        while (TOGGLE_SHUFFLE.method_1436()) {
            if (!MusicProviderManager.isSpotify()) {
                SpotifyClientState.get().showStatus("Shuffle control is only available with the Spotify API");
                continue;
            }
            // The new value is computed on the tick thread from the cached state, so two presses
            // in the same tick both request the same value instead of cancelling out.
            boolean enabled = !SpotifyClientState.get().getPlaybackState().shuffle();
            SpotifyClientState.get().runAsync(() -> {
                SpotifyApiClient.setShuffle(enabled).join();
                refreshPlaybackState();
            }, error -> SpotifyClientState.get().showError(error));
        }

        while (CYCLE_REPEAT.method_1436()) {
            if (!MusicProviderManager.isSpotify()) {
                SpotifyClientState.get().showStatus("Repeat control is only available with the Spotify API");
                continue;
            }
            // Cycles off, then context, then track, then off; any other reported value also falls
            // back to off.
            String mode = switch (SpotifyClientState.get().getPlaybackState().repeatMode()) {
                case "off" -> "context";
                case "context" -> "track";
                default -> "off";
            };
            SpotifyClientState.get().runAsync(() -> {
                SpotifyApiClient.setRepeat(mode).join();
                refreshPlaybackState();
            }, error -> SpotifyClientState.get().showError(error));
        }

        while (VOLUME_UP.method_1436()) {
            // Each press changes the level by 5 percentage points.
            changeVolume(5);
        }

        while (VOLUME_DOWN.method_1436()) {
            changeVolume(-5);
        }
    }

    /** Validates the selected provider before starting a playback mutation. */
    public static void requestTogglePlayback() {
        // Checked on the calling thread so the status appears immediately; only the provider call
        // and the refresh run on the worker.
        if (!MusicProviderManager.isConfigured()) {
            SpotifyClientState.get().showStatus("Choose a music provider first");
            return;
        }

        SpotifyClientState.get().runAsync(() -> {
            // Joining here makes the refresh wait until the command has completed, so the fetched
            // state should already include the change.
            MusicProviderManager.togglePlayback().join();
            refreshPlaybackState();
        }, error -> SpotifyClientState.get().showError(error));
    }

    /** Routes manual skip through the selected playback provider. */
    public static void requestNextTrack() {
        if (!MusicProviderManager.isConfigured()) {
            SpotifyClientState.get().showStatus("Choose a music provider first");
            return;
        }

        SpotifyClientState.get().runAsync(() -> {
            MusicProviderManager.next().join();
            refreshPlaybackState();
        }, error -> SpotifyClientState.get().showError(error));
    }

    /** Routes manual previous-track navigation through the selected provider. */
    public static void requestPreviousTrack() {
        if (!MusicProviderManager.isConfigured()) {
            SpotifyClientState.get().showStatus("Choose a music provider first");
            return;
        }

        SpotifyClientState.get().runAsync(() -> {
            MusicProviderManager.previous().join();
            refreshPlaybackState();
        }, error -> SpotifyClientState.get().showError(error));
    }

    public static void toggleMiniPlayer() {
        // Flipped and saved before the status line, which then reads the new value.
        SpotifyConfigManager.get().showMiniPlayer = !SpotifyConfigManager.get().showMiniPlayer;
        SpotifyConfigManager.save();
        SpotifyClientState.get().showStatus(SpotifyConfigManager.get().showMiniPlayer
                ? "MusiMenu player shown"
                : "MusiMenu player hidden");
    }

    public static void changeVolume(int delta) {
        int volume;
        // With environmental audio on, the delta goes to SpotifyEnvironmentAudio and its returned
        // level is shown; spotifyVolumePercent is neither read nor saved in that branch.
        if (SpotifyConfigManager.get().environmentalAudio) {
            volume = SpotifyEnvironmentAudio.adjustActiveVolume(delta);
        } else {
            // Clamped to 0..100, so 98 + 5 gives 100 and 3 - 5 gives 0.
            volume = Math.clamp(SpotifyConfigManager.get().spotifyVolumePercent + delta, 0, 100);
            SpotifyConfigManager.get().spotifyVolumePercent = volume;
            SpotifyConfigManager.save();
            // Only the WINDOWS provider uses WindowsVolumeController; every other provider value
            // uses SpotifyVolumeController.
            if (MusicProviderManager.isWindows()) {
                WindowsVolumeController.fadeTo(volume, 1);
            } else {
                SpotifyVolumeController.fadeTo(volume, 1);
            }
        }
        SpotifyClientState.get().showStatus("MusiMenu volume: " + volume + "%");
    }

    /** Seeks relative to the current playback position. */
    private static void seekBy(long deltaMs) {
        SpotifyClientState.get().runAsync(() -> {
            // The returned target is the position after clamping to the track bounds, so the
            // message shows where playback ended up, not the raw delta.
            long targetMs = MusicProviderManager.seekBy(deltaMs).join();
            SpotifyClientState.get().showStatus((deltaMs < 0 ? "Rewound to " : "Skipped forward to ")
                    + formatTime(targetMs));
        }, error -> SpotifyClientState.get().showError(error));
    }

    private static String formatTime(long milliseconds) {
        // Negative input shows as 0:00; 125,900 ms becomes 125 s and prints "2:05". Minutes are
        // not capped, so 3,665,000 ms prints "61:05".
        long seconds = Math.max(0, milliseconds) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /** Fetches the latest playback state and waits until it has been applied. */
    private static void refreshPlaybackState() {
        // Only called inside runAsync bodies here, so the join blocks a worker thread rather than
        // the tick; with the Windows provider it completes immediately.
        MusicProviderManager.refresh().join();
    }
}
