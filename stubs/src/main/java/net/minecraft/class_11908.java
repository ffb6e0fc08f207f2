// Stand-in for Minecraft's KeyInput (intermediary class_11908), for running MusiMenu outside the game:
// a key press or release, by GLFW key code.
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
}
