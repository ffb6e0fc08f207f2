// Stand-in for Minecraft's World (intermediary class_1937), for running MusiMenu outside the game:
// a world whose state is what the game sets in its fields.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class class_1937 {
    private static final class_2960 DIMENSIONS = class_2960.method_60656("dimension");
    private static final class_2960 BIOMES = class_2960.method_60656("worldgen/biome");

    /** OVERWORLD */
    public static final class_5321<class_1937> field_25179 = class_5321.of(DIMENSIONS, class_2960.method_60656("overworld"));
    /** NETHER */
    public static final class_5321<class_1937> field_25180 = class_5321.of(DIMENSIONS, class_2960.method_60656("the_nether"));
    /** END */
    public static final class_5321<class_1937> field_25181 = class_5321.of(DIMENSIONS, class_2960.method_60656("the_end"));

    public class_5321<class_1937> registryKey = field_25179;
    /** Whether the sky is open above the player (no blocks overhead). */
    public boolean skyVisible = true;
    /** The sky light level, 0 to 15, at the player. */
    public int skyLight = 15;
    public boolean raining;
    /** Ticks since the world began; 24000 make a day, 13000 to 23000 of each is night. */
    public long timeOfDay = 1000L;
    public int seaLevel = 63;
    public class_2960 biome = class_2960.method_60656("plains");
    public final Map<class_2338, class_2586> blockEntities = new ConcurrentHashMap<>();
    public final List<class_1657> players = new CopyOnWriteArrayList<>();

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    /** isSkyVisible */
    public boolean method_8311(class_2338 pos) {
        return skyVisible;
    }

    /** getSeaLevel */
    public int method_8615() {
        return seaLevel;
    }

    /** getLightLevel */
    public int method_8314(class_1944 type, class_2338 pos) {
        return skyLight;
    }

    /** hasRain: rain falls on the position */
    public boolean method_8520(class_2338 pos) {
        return raining && method_8311(pos);
    }

    /** getTimeOfDay */
    public long method_8532() {
        return timeOfDay;
    }

    /** getBiome */
    public class_6880<?> method_23753(class_2338 pos) {
        return new class_6880<>(class_5321.of(BIOMES, biome));
    }

    /** getBlockEntity */
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** getPlayerByUuid */
    public class_1657 method_18470(UUID uuid) {
        for (class_1657 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
