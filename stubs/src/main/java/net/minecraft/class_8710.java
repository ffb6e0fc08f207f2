// Stand-in for Minecraft's CustomPayload (intermediary class_8710), for running MusiMenu outside the game:
// a mod's own packet.
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** Id: names a kind of payload */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
