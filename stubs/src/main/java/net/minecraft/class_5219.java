// Stand-in for Minecraft's SaveProperties (intermediary class_5219), for running MusiMenu outside the game.
package net.minecraft;

public final class class_5219 {
    private final String levelName;

    public class_5219(String levelName) {
        this.levelName = levelName;
    }

    /** getLevelName */
    public String method_150() {
        return levelName;
    }
}
