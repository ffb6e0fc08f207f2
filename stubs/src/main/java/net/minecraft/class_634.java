// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634), for running MusiMenu outside the game:
// this client's connection to the server it plays on, as the player the server knows it by.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class class_634 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_634(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer server() {
        return server;
    }

    public class_3222 player() {
        return player;
    }
}
