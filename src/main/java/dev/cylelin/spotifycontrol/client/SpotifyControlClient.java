/*
 * Wires the client side together at startup: loads saved config and statistics, sets up keybinds,
 * presence and the chosen provider, restores the saved session, and adds two HUD layers. One
 * end-of-tick handler then drives every subsystem in a fixed order each tick, and a stopping
 * handler saves state and shuts down the external processes and servers. The provider-choice
 * screen is opened at most once per run while no provider has been chosen.
 */
package dev.cylelin.spotifycontrol.client;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.audio.LiveAudioAnalyzer;
import dev.cylelin.spotifycontrol.client.audio.SpotifyAutoPause;
import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.client.audio.WindowsVolumeController;
import dev.cylelin.spotifycontrol.client.config.SpotifyProviderScreen;
import dev.cylelin.spotifycontrol.client.hud.SpotifyMiniPlayerHud;
import dev.cylelin.spotifycontrol.client.keybind.SpotifyKeybinds;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.client.media.WindowsMediaBridge;
import dev.cylelin.spotifycontrol.client.presence.MultiplayerMusicPresence;
import dev.cylelin.spotifycontrol.client.remote.LanRemoteServer;
import dev.cylelin.spotifycontrol.client.session.CrashSafeSession;
import dev.cylelin.spotifycontrol.client.stats.ListeningStatistics;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

@Environment(EnvType.CLIENT)
public class SpotifyControlClient implements ClientModInitializer {
    /**
     * Set before the screen opens, so closing the prompt without choosing does not reopen it; it
     * resets only when the client restarts.
     */
    private boolean providerPromptShown;

    @Override
    public void onInitializeClient() {
        // Loaded first because the tick handlers registered below, such as LiveAudioAnalyzer.tick
        // and SpotifyAutoPause.tick, read SpotifyConfigManager.get().
        SpotifyConfigManager.load();
        ListeningStatistics.load();
        SpotifyKeybinds.initialize();
        MultiplayerMusicPresence.initialize();
        MusicProviderManager.providerChanged();
        CrashSafeSession.restore();

        // Both layers are attached before the vanilla chat element, so chat renders over them.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                SpotifyControlMod.id("mini_player"),
                SpotifyMiniPlayerHud::render);
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                SpotifyControlMod.id("multiplayer_presence"),
                MultiplayerMusicPresence::render);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SpotifyKeybinds.handleClientTick(client);
            SpotifyEnvironmentAudio.tick(client);
            LiveAudioAnalyzer.tick();
            SpotifyAutoPause.tick(client);
            // The poll cooldown counts down here once per tick, before MusicProviderManager.tick
            // runs in the same tick.
            SpotifyClientState.get().tickPollCooldown();
            MusicProviderManager.tick(client);
            ListeningStatistics.tick();
            MultiplayerMusicPresence.tick(client);
            LanRemoteServer.tick();
            CrashSafeSession.tick();
            // The prompt waits until field_1755 is non-null, since that value is passed to
            // SpotifyProviderScreen as its first argument; until then this check repeats every
            // tick.
            if (!providerPromptShown && MusicProviderManager.UNSET.equals(SpotifyConfigManager.get().musicProvider) && client.field_1755 != null) {
                providerPromptShown = true;
                client.method_1507(new SpotifyProviderScreen(client.field_1755, true));
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Session and statistics are saved before the volume, media, analyzer and LAN pieces
            // are stopped.
            CrashSafeSession.saveNow();
            ListeningStatistics.save();
            WindowsVolumeController.stopAndRestore();
            WindowsMediaBridge.stop();
            LiveAudioAnalyzer.stop();
            LanRemoteServer.stop();
        });
        SpotifyControlMod.LOGGER.info("MusiMenu client initialized");
    }
}
