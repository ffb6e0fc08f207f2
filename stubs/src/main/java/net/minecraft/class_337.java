// Stand-in for Minecraft's BossBarHud (intermediary class_337), for running MusiMenu outside the game.
package net.minecraft;

public class class_337 {
    /** Whether a boss bar that thickens the fog (a boss fight) is shown; set by the game. */
    public boolean thickenFog;

    /** shouldThickenFog */
    public boolean method_1800() {
        return thickenFog;
    }
}
