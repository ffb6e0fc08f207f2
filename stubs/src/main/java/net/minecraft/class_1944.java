// Stand-in for Minecraft's LightType (intermediary class_1944), for running MusiMenu outside the game.
package net.minecraft;

public enum class_1944 {
    /** SKY */
    field_9284
}
