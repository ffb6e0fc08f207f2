// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), for running MusiMenu outside the game:
// the player of this client.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }

    /** sendMessage: to the action bar above the hotbar (overlay) or to the chat */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }
}
