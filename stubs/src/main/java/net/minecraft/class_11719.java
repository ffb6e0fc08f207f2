// Stand-in for Minecraft's StyleSpriteSource (intermediary class_11719), for running MusiMenu outside the game.
package net.minecraft;

public interface class_11719 {
    /** Font: text drawn with the font of this id */
    record class_11721(class_2960 id) implements class_11719 {
    }
}
