// Stand-in for Minecraft's InputUtil (intermediary class_3675), for running MusiMenu outside the game.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Type: what a key binding's code means */
    public enum class_307 {
        /** KEYSYM: a GLFW key code */
        field_1668,
        /** MOUSE: a mouse button */
        field_1672
    }
}
