// Stand-in for Minecraft's Text (intermediary class_2561), for running MusiMenu outside the game.
package net.minecraft;

public interface class_2561 {
    /** The text as shown, translations resolved. */
    String getString();

    /** copy */
    class_5250 method_27661();

    /** literal */
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    /** translatable */
    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    /** translatable with arguments for its %s */
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    /** empty */
    static class_5250 method_43473() {
        return method_43470("");
    }
}
