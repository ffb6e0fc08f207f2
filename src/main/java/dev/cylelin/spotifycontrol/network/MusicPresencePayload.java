/*
 * Carries one player's music status (a UUID, track title, artist and playing flag) as a record. It
 * has a static TYPE built from SpotifyControlMod.id("music_presence") and a CODEC that turns the
 * four fields into a buffer and back.
 */
package dev.cylelin.spotifycontrol.network;

import dev.cylelin.spotifycontrol.SpotifyControlMod;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MusicPresencePayload(UUID playerId, String title, String artist, boolean playing) implements class_8710 {
    public static final class_8710.class_9154<MusicPresencePayload> TYPE = new class_8710.class_9154<>(SpotifyControlMod.id("music_presence"));
    public static final class_9139<class_9129, MusicPresencePayload> CODEC = class_9139.method_56437(
            (class_9129 buffer, MusicPresencePayload payload) -> {
                buffer.method_10797(payload.playerId());
                buffer.method_10788(payload.title(), 128);
                buffer.method_10788(payload.artist(), 128);
                buffer.method_52964(payload.playing());
            },
            (class_9129 buffer) -> new MusicPresencePayload(
                    buffer.method_10790(),
                    buffer.method_10800(128),
                    buffer.method_10800(128),
                    buffer.readBoolean()
            )
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
