/*
 * Registers one payload type for both directions and relays each music-presence payload a client
 * sends to every connected client able to receive it. The server rebuilds the payload before
 * relaying: the first field comes from the sending connection's player, and title and artist pass
 * through trim.
 */
package dev.cylelin.spotifycontrol;

import dev.cylelin.spotifycontrol.network.MusicPresencePayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotifyControlMod implements ModInitializer {
    public static final String MOD_ID = "musimenu";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        PayloadTypeRegistry.playC2S().register(MusicPresencePayload.TYPE, MusicPresencePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MusicPresencePayload.TYPE, MusicPresencePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MusicPresencePayload.TYPE, (payload, context) -> {
            // Whatever first value the client put in its payload is discarded and replaced with
            // context.player().method_5667(), so relayed copies always carry the server's value
            // for the sender.
            MusicPresencePayload relayed = new MusicPresencePayload(
                    context.player().method_5667(),
                    trim(payload.title()),
                    trim(payload.artist()),
                    payload.playing());
            // The sender is part of this loop too; canSend skips players whose client has not
            // registered the type.
            for (class_3222 player : context.server().method_3760().method_14571()) {
                if (ServerPlayNetworking.canSend(player, MusicPresencePayload.TYPE)) {
                    ServerPlayNetworking.send(player, relayed);
                }
            }
        });
        LOGGER.info("MusiMenu loaded");
    }

    /**
     * Null becomes the empty string and anything over 128 chars is cut to its first 128, e.g. a
     * 200-char title is relayed as 128 chars.
     */
    public static String trim(String value) {
        if (value == null) return "";
        return value.length() <= 128 ? value : value.substring(0, 128);
    }

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
