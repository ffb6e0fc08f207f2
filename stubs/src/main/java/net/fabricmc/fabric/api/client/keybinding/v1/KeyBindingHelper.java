// Stand-in for Fabric API's KeyBindingHelper, for running MusiMenu outside the game.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MODDED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    /** Adds the binding to the game's controls and returns it. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (MODDED.contains(keyBinding)) {
            throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.translationKey());
        }
        MODDED.add(keyBinding);
        return keyBinding;
    }

    /** The key bindings mods registered, in order. */
    public static List<class_304> registered() {
        return List.copyOf(MODDED);
    }
}
