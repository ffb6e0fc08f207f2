// Stand-in for Minecraft's InGameHud (intermediary class_329), for running MusiMenu outside the game.
package net.minecraft;

public class class_329 {
    private final class_337 bossBarHud = new class_337();

    /** getBossBarHud */
    public class_337 method_1740() {
        return bossBarHud;
    }
}
