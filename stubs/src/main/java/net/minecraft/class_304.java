// Stand-in for Minecraft's KeyBinding (intermediary class_304), for running MusiMenu outside the game.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    // Every key binding the game knows, in the order they were made.
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
        ALL.add(this);
    }

    /** wasPressed: true once for each press not yet taken */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** isPressed: the key is held down */
    public boolean method_1434() {
        return pressed;
    }

    /** matchesKey */
    public boolean method_1417(class_11908 input) {
        return type == class_3675.class_307.field_1668 && input.key() == code;
    }

    /** matchesMouse */
    public boolean method_1433(class_11909 click) {
        return type == class_3675.class_307.field_1672 && click.button() == code;
    }

    /** getBoundKeyLocalizedText: the name of the bound key, e.g. "G" or "]" */
    public class_2561 method_16007() {
        if (type == class_3675.class_307.field_1672) {
            return class_2561.method_43470("Button " + (code + 1));
        }
        return class_2561.method_43470(switch (code) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            default -> code > 32 && code <= 96 ? String.valueOf((char) code) : "Key " + code;
        });
    }

    public String translationKey() {
        return translationKey;
    }

    public class_11900 category() {
        return category;
    }

    /** The game's keyboard: a key (GLFW code) went down or up; every binding on it follows. */
    public static void onKey(int code, boolean down) {
        for (class_304 binding : ALL) {
            if (binding.type == class_3675.class_307.field_1668 && binding.code == code) {
                binding.pressed = down;
                if (down) {
                    binding.timesPressed++;
                }
            }
        }
    }

    /** unpressAll: what the game does when a screen opens, so no key stays held and no press is left counted */
    public static void unpressAll() {
        for (class_304 binding : ALL) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }

    /** All key bindings the game knows. */
    public static List<class_304> all() {
        return List.copyOf(ALL);
    }

    /** Category */
    public record class_11900(class_2960 id) {
        /** create */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
