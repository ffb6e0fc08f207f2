// Stand-in for Minecraft's ColorHelper (intermediary class_9848), for running MusiMenu outside the game.
package net.minecraft;

public final class class_9848 {
    private class_9848() {
    }

    /** withAlpha: the given alpha over the colour's rgb */
    public static int method_61330(int alpha, int rgb) {
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** getArgb */
    public static int method_61324(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }
}
