// Stand-in for Minecraft's Style (intermediary class_2583), for running MusiMenu outside the game.
package net.minecraft;

public final class class_2583 {
    static final class_2583 EMPTY = new class_2583(null);

    private final class_11719 font;

    private class_2583(class_11719 font) {
        this.font = font;
    }

    /** withFont */
    public class_2583 method_27704(class_11719 font) {
        return new class_2583(font);
    }
}
