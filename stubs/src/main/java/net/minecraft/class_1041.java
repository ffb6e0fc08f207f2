// Stand-in for Minecraft's Window (intermediary class_1041), for running MusiMenu outside the game:
// a framebuffer of width x height pixels at a GUI scale.
package net.minecraft;

public final class class_1041 {
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final int scaleFactor;

    public class_1041(int framebufferWidth, int framebufferHeight, int scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    /** getScaledWidth: the width in GUI pixels */
    public int method_4486() {
        return (framebufferWidth + scaleFactor - 1) / scaleFactor;
    }

    /** getScaledHeight */
    public int method_4502() {
        return (framebufferHeight + scaleFactor - 1) / scaleFactor;
    }

    public int scaleFactor() {
        return scaleFactor;
    }
}
