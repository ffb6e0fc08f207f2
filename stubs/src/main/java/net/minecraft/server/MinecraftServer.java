// Stand-in for Minecraft's MinecraftServer (net.minecraft.server), for running MusiMenu outside the game.
package net.minecraft.server;

import net.minecraft.class_3324;
import net.minecraft.class_5219;

public abstract class MinecraftServer {
    private final class_5219 saveProperties;
    private final class_3324 playerManager = new class_3324();

    protected MinecraftServer(String levelName) {
        this.saveProperties = new class_5219(levelName);
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getSaveProperties */
    public class_5219 method_27728() {
        return saveProperties;
    }
}
