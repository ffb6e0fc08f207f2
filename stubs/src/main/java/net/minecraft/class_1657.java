// Stand-in for Minecraft's PlayerEntity (intermediary class_1657), for running MusiMenu outside the game:
// a player with the state the game keeps for it, set by the game.
package net.minecraft;

import java.util.UUID;

public class class_1657 {
    private final UUID uuid;
    private final String name;
    /** hurtTime: ticks left of the red flash after taking damage */
    public int field_6235;
    public float health = 20.0F;
    public float maxHealth = 20.0F;
    public boolean sleeping;
    public boolean submergedInWater;
    public boolean sprinting;
    public class_2338 blockPos = new class_2338(0, 64, 0);

    public class_1657(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** isAlive */
    public boolean method_5805() {
        return health > 0.0F;
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** getMaxHealth */
    public float method_6063() {
        return maxHealth;
    }

    /** isSleeping */
    public boolean method_6113() {
        return sleeping;
    }

    /** isSubmergedInWater */
    public boolean method_5869() {
        return submergedInWater;
    }

    /** isSprinting */
    public boolean method_5624() {
        return sprinting;
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return blockPos;
    }
}
