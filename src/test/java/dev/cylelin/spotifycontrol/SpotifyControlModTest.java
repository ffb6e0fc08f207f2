/*
 * Tests the mod's multiplayer track presence in two ways. The first drives the shared Game through
 * text commands and checks the HUD text for another player's track. The second takes the
 * server-side receiver registered for MusicPresencePayload and calls it directly. Two players are
 * placed on a class_1132, and otherClientReceived captures what is relayed to the listener.
 */
package dev.cylelin.spotifycontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.network.MusicPresencePayload;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1132;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import org.junit.jupiter.api.Test;
import standin.game.Game;

class SpotifyControlModTest {
    /**
     * A single Game is started for the class and shared by both tests.
     */
    private static final Game GAME = TestGame.start();

    @Test
    void othersTracksAreListedOnTheHud() {
        // Presence is switched on before the world is joined, so the HUD lists other players from
        // the start.
        SpotifyConfigManager.get().multiplayerPresence = true;
        GAME.run("world join Plain");
        // The command gives the player name, then title and artist separated by "|"; the HUD is
        // expected to show "name: title — artist".
        GAME.run("other Alex Harbor Lights|The Gulls");
        assertTrue(GAME.run("hud").contains("Alex: Harbor Lights — The Gulls"));
        // "stop" clears Alex's entry, so the name must disappear from the HUD.
        GAME.run("other Alex stop");
        assertFalse(GAME.run("hud").contains("Alex"));
    }

    /** A too long title can't pass the client's codec, so the server's receiver is called as the network would. */
    @Test
    @SuppressWarnings("unchecked")
    void serverRelaysTrimmedTrackUnderTheSendersId() throws ReflectiveOperationException {
        // The receiver is read from the private static RECEIVERS map, keyed by the payload type's
        // id.
        Field receivers = ServerPlayNetworking.class.getDeclaredField("RECEIVERS");
        receivers.setAccessible(true);
        var handler = (ServerPlayNetworking.PlayPayloadHandler<MusicPresencePayload>)
                ((Map<class_2960, ?>) receivers.get(null)).get(MusicPresencePayload.TYPE.id());
        class_1132 server = new class_1132("Relay");
        class_3222 sender = new class_3222(UUID.randomUUID(), "Sender");
        class_3222 listener = new class_3222(UUID.randomUUID(), "Listener");
        // Both players are added to the server's method_3760() list, so the relay can see the
        // listener.
        server.method_3760().add(sender);
        server.method_3760().add(listener);
        ServerPlayNetworking.OTHER_CLIENT_RECEIVERS.put(listener.method_5667(), Set.of(MusicPresencePayload.TYPE.id()));
        AtomicReference<class_8710> received = new AtomicReference<>();
        // Only payloads sent to the listener are recorded; anything sent back to the sender is
        // ignored.
        ServerPlayNetworking.otherClientReceived = (player, payload) -> {
            if (player == listener) {
                received.set(payload);
            }
        };
        // The payload claims a random id, a 200-character title and a null second text.
        handler.receive(new MusicPresencePayload(UUID.randomUUID(), "x".repeat(200), null, true),
                new ServerPlayNetworking.Context(sender, server));
        // The relayed payload is expected to carry the sender's own id in place of the claimed
        // one, a title cut to 128 characters and "" in place of null, with the flag unchanged.
        assertEquals(new MusicPresencePayload(sender.method_5667(), "x".repeat(128), "", true), received.get());
    }
}
