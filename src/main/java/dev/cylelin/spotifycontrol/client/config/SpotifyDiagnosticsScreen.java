/*
 * Shows a status report built fresh every frame from the config, SpotifyClientState and several
 * cache and bridge status calls. Buttons flip two diagnostic flags and run provider and device
 * checks. The checks store their outcome in providerTestStatus and deviceStatus, which
 * method_25394 draws, and asynchronous results are written back through field_22787.execute.
 * Whether MusicProviderManager reports Windows or Spotify decides which provider test runs and
 * which report lines appear.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.audio.LiveAudioAnalyzer;
import dev.cylelin.spotifycontrol.client.audio.WindowsVolumeController;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.client.lyrics.LyricsCache;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.client.media.WindowsMediaBridge;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyDiagnosticsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Both test results are instance fields, so they survive method_25426 being re-run but start
     * as Not tested for each new screen.
     */
    private String providerTestStatus = "Not tested";
    private String deviceStatus = "Not tested";

    public SpotifyDiagnosticsScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu Diagnostics"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        method_37063(class_4185.method_46430(lyricsSourceStatusLabel(), button -> {
                    SpotifyConfig config = SpotifyConfigManager.get();
                    // Unlike the main settings page, these flags are written to the config and
                    // saved on every click. The label is then rebuilt from the config.
                    config.showLyricsSourceStatus = !config.showLyricsSourceStatus;
                    SpotifyConfigManager.save();
                    button.method_25355(lyricsSourceStatusLabel());
                })
                .method_46434(centerX - 154, 170, 308, 20)
                .method_46431());
        method_37063(class_4185.method_46430(reactiveMessagesLabel(), button -> {
                    SpotifyConfig config = SpotifyConfigManager.get();
                    config.showReactiveAudioStatusMessages = !config.showReactiveAudioStatusMessages;
                    SpotifyConfigManager.save();
                    button.method_25355(reactiveMessagesLabel());
                })
                .method_46434(centerX - 154, 194, 308, 20)
                .method_46431());
        // Label and enabled state are chosen from MusicProviderManager each time method_25426
        // runs.
        class_4185 providerTest = method_37063(
                class_4185.method_46430(class_2561.method_43470(MusicProviderManager.isWindows() ? "Test Windows Media" : "Test Spotify API"),
                                button -> testProvider())
                        .method_46434(centerX - 154, 218, 150, 20)
                        .method_46431());
        class_4185 devicesTest = method_37063(class_4185.method_46430(class_2561.method_43470("Test Devices"), button -> {
                    deviceStatus = "Testing...";
                    // Shows Testing... until the callback replaces it with a count, for example OK
                    // - 2 device(s), or with Failed on any error.
                    SpotifyApiClient.fetchDevices().whenComplete((devices, error) -> field_22787.execute(() ->
                            deviceStatus = error == null ? "OK - " + devices.size() + " device(s)" : "Failed"));
                })
                .method_46434(centerX + 4, 218, 150, 20)
                .method_46431());
        // The device test needs the Spotify provider, while the provider test is enabled for any
        // configured provider.
        devicesTest.field_22763 = MusicProviderManager.isSpotify();
        providerTest.field_22763 = MusicProviderManager.isConfigured();
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> field_22787.method_1507(parent))
                .method_46434(centerX - 75, 242, 150, 20)
                .method_46431());
    }

    private class_2561 lyricsSourceStatusLabel() {
        return class_2561.method_43470("Lyrics source status: "
                + (SpotifyConfigManager.get().showLyricsSourceStatus ? "ON" : "OFF"));
    }

    private class_2561 reactiveMessagesLabel() {
        return class_2561.method_43470("Reactive ambience messages: "
                + (SpotifyConfigManager.get().showReactiveAudioStatusMessages ? "ON" : "OFF"));
    }

    private void testProvider() {
        // The Windows path is synchronous: it starts the bridge and reads connected() right away.
        // A session that attaches later is reported only after pressing the button again.
        if (MusicProviderManager.isWindows()) {
            WindowsMediaBridge.start();
            providerTestStatus = WindowsMediaBridge.connected() ? "OK - Windows session connected"
                    : "Waiting - start playback in the selected music app";
            return;
        }
        providerTestStatus = "Testing...";
        SpotifyApiClient.fetchPlaybackState().whenComplete((state, error) -> field_22787.execute(() -> {
            providerTestStatus = error == null ? "OK - playback API connected" : "Failed - reconnect Spotify";
            // A successful fetch also pushes the state into SpotifyClientState, so the Track and
            // Device lines update from this test. A null state leaves the previous snapshot.
            if (state != null) {
                SpotifyClientState.get().setPlaybackState(state);
            }
        }));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int x = this.field_22789 / 2 - 154;
        int y = 18;
        SpotifyConfig config = SpotifyConfigManager.get();
        PlaybackState snapshot = SpotifyClientState.get().getPlaybackState();
        String providerName = MusicProviderManager.isSpotify() ? "Spotify API"
                : MusicProviderManager.isWindows() ? config.windowsProviderLabel + " (Windows Media)"
                : "not selected";
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, y, -1);
        // Report lines are 14 pixels apart, from y + 24 = 42 down to y + 136 = 154, ending above
        // the first button at 170.
        draw(context, x, y + 24, "Provider: " + providerName);
        draw(context, x, y + 38, MusicProviderManager.isSpotify()
                ? "Account: " + (config.hasValidSession() ? "linked" : "not linked")
                : "Windows source: " + (WindowsMediaBridge.source().isBlank() ? "none" : WindowsMediaBridge.source()));
        // Privacy mode is checked before the track, so no track name is drawn while it is on.
        draw(context, x, y + 52, "Track: " + (config.privacyMode ? "hidden by privacy mode"
                : snapshot.track().hasTrack() ? snapshot.track().name() : "nothing playing"));
        draw(context, x, y + 66, "Device: " + (snapshot.deviceName().isBlank() ? "unknown" : snapshot.deviceName()));
        draw(context, x, y + 80, "Artwork: " + AlbumArtCache.status());
        draw(context, x, y + 94, "Lyrics: " + LyricsCache.status());
        draw(context, x, y + 108, "Provider test: " + providerTestStatus);
        // On the Windows provider this row shows volume status, otherwise the device test result,
        // even while the device button is disabled.
        draw(context, x, y + 122, MusicProviderManager.isWindows()
                ? "Windows volume: " + WindowsVolumeController.status()
                : "Device test: " + deviceStatus);
        draw(context, x, y + 136, "Live audio analysis: " + LiveAudioAnalyzer.status());
    }

    private void draw(class_332 context, int x, int y, String value) {
        context.method_51439(this.field_22793, class_2561.method_43470(value), x, y, 0xFFCCCCCC, false);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
