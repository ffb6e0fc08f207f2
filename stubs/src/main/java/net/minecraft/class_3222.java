// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222), for running MusiMenu outside the game:
// a player as the server sees it.
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1657 {
    public class_3222(UUID uuid, String name) {
        super(uuid, name);
    }
}
