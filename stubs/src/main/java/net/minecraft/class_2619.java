// Stand-in for Minecraft's JukeboxBlockEntity (intermediary class_2619), for running MusiMenu outside the game.
package net.minecraft;

public class class_2619 extends class_2586 {
    private final class_9794 manager = new class_9794();

    /** getManager */
    public class_9794 method_60784() {
        return manager;
    }
}
