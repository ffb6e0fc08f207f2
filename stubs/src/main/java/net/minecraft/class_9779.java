// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779), for running MusiMenu outside the game:
// handed to HUD elements each frame.
package net.minecraft;

public interface class_9779 {
}
