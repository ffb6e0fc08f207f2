// Stand-in for Fabric API's ServerPlayNetworking, for running MusiMenu outside the game: the server side of mods'
// payloads, on the server inside this client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /**
     * The clients of players other than this client's player, as the game sets them up: for each player's UUID, the
     * payload ids its client registered receivers for.
     */
    public static final Map<UUID, Set<class_2960>> OTHER_CLIENT_RECEIVERS = new ConcurrentHashMap<>();
    /** What another player's client does with a payload the server sends it; by default it is printed. */
    public static BiConsumer<class_3222, class_8710> otherClientReceived = (player, payload) ->
            System.out.println("[to " + player.method_5477().getString() + "] " + payload);

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The payload ids the server has receivers for. */
    public static Set<class_2960> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether the player's client registered a receiver for the payload. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        if (isThisClient(player)) {
            return ClientPlayNetworking.getGlobalReceivers().contains(type.id());
        }
        return OTHER_CLIENT_RECEIVERS.getOrDefault(player.method_5667(), Set.of()).contains(type.id());
    }

    public static void send(class_3222 player, class_8710 payload) {
        if (isThisClient(player)) {
            ClientPlayNetworking.receive(payload);
        } else if (OTHER_CLIENT_RECEIVERS.containsKey(player.method_5667())) {
            otherClientReceived.accept(player, PayloadTypeRegistry.playS2C().transmit(payload));
        }
    }

    /**
     * A payload from the sender's client reaches the server: it goes through its codec and to the receiver
     * registered for it (none: it is dropped).
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(MinecraftServer server, class_3222 sender, T payload) {
        T received = PayloadTypeRegistry.playC2S().transmit(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().id());
        if (handler != null) {
            handler.receive(received, new Context(sender, server));
        }
    }

    private static boolean isThisClient(class_3222 player) {
        class_634 connection = class_310.method_1551().method_1562();
        return connection != null && connection.player() == player;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** Who sent the payload, on which server. */
    public record Context(class_3222 player, MinecraftServer server) {
    }
}
