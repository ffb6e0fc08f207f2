// Stand-in for Minecraft's OrderedText (intermediary class_5481), for running MusiMenu outside the game:
// one line of text as TextRenderer.wrapLines gives it.
package net.minecraft;

public interface class_5481 {
    String text();

    static class_5481 of(String text) {
        return () -> text;
    }
}
