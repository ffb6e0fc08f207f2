// Stand-in for Minecraft's Util (intermediary class_156), for running MusiMenu outside the game.
package net.minecraft;

import java.net.URI;
import java.util.function.Consumer;

public final class class_156 {
    /** The user's browser: what opening a link does. The game may replace it; by default the link is printed. */
    public static Consumer<URI> browser = uri -> System.out.println("[browser] " + uri);

    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    /** getOperatingSystem */
    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    /** OperatingSystem */
    public static final class class_158 {
        private class_158() {
        }

        /** open: opens the link in the user's browser */
        public void method_673(URI uri) {
            browser.accept(uri);
        }
    }
}
