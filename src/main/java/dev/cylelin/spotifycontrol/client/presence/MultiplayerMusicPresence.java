package dev.cylelin.spotifycontrol.client.presence;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.network.MusicPresencePayload;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class MultiplayerMusicPresence {
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static long lastSendMs;
    private static String lastSignature = "";

    private MultiplayerMusicPresence() {
    }

    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(MusicPresencePayload.TYPE, (payload, context) -> {
            if (!payload.playing()) {
                ENTRIES.remove(payload.playerId());
            } else {
                ENTRIES.put(payload.playerId(), new Entry(
                        payload.title(),
                        payload.artist(),
                        System.currentTimeMillis() + 15_000L));
            }
        });
    }

    public static void tick(class_310 minecraft) {
        if (minecraft.field_1724 == null
                || minecraft.method_1562() == null
                || !ClientPlayNetworking.canSend(MusicPresencePayload.TYPE)) {
            return;
        }

        SpotifyConfig config = SpotifyConfigManager.get();
        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        boolean sharing = config.multiplayerPresence
                && !config.privacyMode
                && state.playing()
                && state.track().hasTrack();
        String title = sharing ? SpotifyControlMod.trim(state.track().name()) : "";
        String artist = sharing ? SpotifyControlMod.trim(state.track().artists()) : "";
        String signature = sharing + "\u0000" + title + "\u0000" + artist;
        long now = System.currentTimeMillis();
        if (signature.equals(lastSignature) && now - lastSendMs < 5_000L) {
            return;
        }

        ClientPlayNetworking.send(new MusicPresencePayload(minecraft.field_1724.method_5667(), title, artist, sharing));
        lastSignature = signature;
        lastSendMs = now;
    }

    public static void render(class_332 graphics, class_9779 tickCounter) {
        class_310 minecraft = class_310.method_1551();
        SpotifyConfig config = SpotifyConfigManager.get();
        if (!config.multiplayerPresence || config.privacyMode || minecraft.field_1687 == null || minecraft.field_1690.field_1842) {
            return;
        }

        long now = System.currentTimeMillis();
        ENTRIES.entrySet().removeIf(entry -> entry.getValue().expiresAtMs < now);
        int y = 8;
        int shown = 0;
        for (Map.Entry<UUID, Entry> mapEntry : ENTRIES.entrySet()) {
            if (minecraft.field_1724 != null && minecraft.field_1724.method_5667().equals(mapEntry.getKey())) {
                continue;
            }
            class_1657 player = minecraft.field_1687.method_18470(mapEntry.getKey());
            if (player == null) {
                continue;
            }
            Entry entry = mapEntry.getValue();
            String line = "\u266b " + player.method_5477().getString() + ": " + entry.title + " — " + entry.artist;
            graphics.method_51439(minecraft.field_1772,
                    class_2561.method_43470(minecraft.field_1772.method_27523(line, 260)), 8, y, 0xFFE0E0E0, true);
            y += 11;
            if (++shown >= 5) {
                break;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Entry(String title, String artist, long expiresAtMs) {
    }
}
