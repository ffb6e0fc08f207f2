// Stand-in for Fabric API's ClientPlayNetworking, for running MusiMenu outside the game: this client's side of mods'
// payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The payload ids this client has receivers for. */
    public static Set<class_2960> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether this client is connected to a server that has a receiver for the payload. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return class_310.method_1551().method_1562() != null
                && ServerPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    /** Sends the payload to the server this client is connected to. */
    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        ServerPlayNetworking.receive(connection.server(), connection.player(), payload);
    }

    /**
     * A payload from the server reaches this client: it goes through its codec and, on the client thread, to the
     * receiver registered for it (none: it is dropped).
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload) {
        T received = PayloadTypeRegistry.playS2C().transmit(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479().id());
        if (handler != null) {
            class_310 client = class_310.method_1551();
            client.execute(() -> handler.receive(received, new Context(client)));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** The client that received the payload. */
    public record Context(class_310 client) {
    }
}
