// Stand-in for Mod Menu's ConfigScreenFactory, for running MusiMenu outside the game.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    /** The mod's config screen, returning to the parent screen when closed. */
    S create(class_437 parent);
}
