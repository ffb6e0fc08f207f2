// Stand-in for Minecraft's Keyboard (intermediary class_309), for running MusiMenu outside the game:
// its clipboard is printed and kept.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String clipboard() {
        return clipboard;
    }
}
