// Stand-in for Minecraft's IntegratedServer (intermediary class_1132), for running MusiMenu outside the game:
// the server inside the client that runs a singleplayer world.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(String levelName) {
        super(levelName);
    }
}
