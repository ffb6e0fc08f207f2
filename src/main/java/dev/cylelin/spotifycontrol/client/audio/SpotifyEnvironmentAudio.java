/*
 * Picks a target music volume from the player's surroundings and fades the active provider's
 * volume toward it. tick runs on every client tick but does real work only on every eleventh call:
 * it applies a per-world config profile first, then either restores the base volume when
 * environmental audio is off, or classifies the situation through detectEnvironment and maps the
 * result to a configured percentage through the Environment enum. Static fields remember the last
 * environment, the last target and the last profile key, so fades and status messages fire only
 * when something changes. fadeTo sends the fade to WindowsVolumeController or to
 * SpotifyVolumeController, depending on the provider.
 */
package dev.cylelin.spotifycontrol.client.audio;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2619;
import net.minecraft.class_310;

/** Adapts the music volume to the player's surroundings and state. */
@net.fabricmc.api.Environment(EnvType.CLIENT)
public final class SpotifyEnvironmentAudio {
    /**
     * Counts down skipped calls to tick; tick proceeds once it reaches zero and then resets it to
     * 10, so real work happens on every eleventh call.
     */
    private static int cooldownTicks;
    /**
     * Environment chosen on the last evaluated tick; null until then, which suppresses the first
     * change message and makes adjustActiveVolume fall back to NORMAL.
     */
    private static Environment lastEnvironment;
    /**
     * -1 means nothing has been targeted yet; it never equals a clamped 0–100 value, so it forces
     * the next evaluated tick to fade.
     */
    private static int lastTargetVolume = -1;
    /**
     * True once an environment-driven target was applied, so switching environmental audio off
     * restores the base volume exactly once.
     */
    private static boolean environmentWasApplied;
    /**
     * Key of the world whose profile was already looked up; it is cleared when no player or world
     * is loaded, so rejoining re-applies the profile.
     */
    private static String activeProfileKey = "";

    private SpotifyEnvironmentAudio() {
    }

    /**
     * The profile is applied before the session check and before any volume is read, so a new
     * world's values drive this same tick's target.
     */
    public static void tick(class_310 client) {
        if (!MusicProviderManager.isConfigured()) {
            return;
        }
        // Leaving the world only clears the profile key; the cooldown and the last target keep
        // their values.
        if (client.field_1724 == null || client.field_1687 == null) {
            activeProfileKey = "";
            return;
        }

        // Post-decrement: when cooldownTicks is 0 the check fails, the counter drops to -1, and it
        // is then reset to 10.
        if (cooldownTicks-- > 0) {
            return;
        }
        cooldownTicks = 10;

        SpotifyConfig config = SpotifyConfigManager.get();
        applyWorldProfileIfNeeded(client, config);
        // With Spotify as provider, nothing is sent without a valid session, although the profile
        // above has still been applied.
        if (MusicProviderManager.isSpotify() && !config.hasValidSession()) {
            return;
        }
        if (!config.environmentalAudio) {
            // With environmental audio off, the base spotifyVolumePercent is faded to once after
            // the switch and again only if that base value changes; e.g. leaving a cave target of
            // 30 with base 60 fades back to 60 a single time.
            if (environmentWasApplied || lastTargetVolume != config.spotifyVolumePercent) {
                fadeTo(config.spotifyVolumePercent, config.environmentFadeSeconds);
                lastTargetVolume = config.spotifyVolumePercent;
                lastEnvironment = Environment.NORMAL;
                environmentWasApplied = false;
            }
            return;
        }

        Environment environment = detectEnvironment(client);
        int targetVolume = environment.volume(config);
        // Also refades on every evaluation while the Windows controller has cleared its target
        // after a failed send; its -1 target lets the same value through its duplicate check
        // again.
        if (environment != lastEnvironment
                || targetVolume != lastTargetVolume
                || (MusicProviderManager.isWindows() && WindowsVolumeController.needsRetry())) {
            fadeTo(targetVolume, config.environmentFadeSeconds);

            // Skipped on the first evaluation (lastEnvironment is null) and when only the target
            // changed, such as after a settings edit.
            if (config.showReactiveAudioStatusMessages && lastEnvironment != null && environment != lastEnvironment) {
                SpotifyClientState.get().showStatus("MusiMenu: " + environment.displayName + " ambience → " + targetVolume + "%");
            }

            lastEnvironment = environment;
            lastTargetVolume = targetVolume;
        }
        environmentWasApplied = true;
    }

    /**
     * Makes the next tick evaluate at once and refade, because -1 differs from every clamped
     * target.
     */
    public static void settingsChanged() {
        cooldownTicks = 0;
        lastTargetVolume = -1;
    }

    /**
     * Stores delta added to the last detected environment's volume, clamped to 0–100, in that
     * environment's config field, saves it and fades over one second; e.g. CAVE at 30 with delta
     * -10 stores caveVolumePercent 20. Setting lastTargetVolume keeps the next tick from refading
     * to the same value.
     */
    public static int adjustActiveVolume(int delta) {
        SpotifyConfig config = SpotifyConfigManager.get();
        Environment environment = lastEnvironment == null ? Environment.NORMAL : lastEnvironment;
        int adjusted = Math.clamp(environment.volume(config) + delta, 0, 100);
        switch (environment) {
            case NORMAL -> config.spotifyVolumePercent = adjusted;
            case CAVE -> config.caveVolumePercent = adjusted;
            case UNDERWATER -> config.underwaterVolumePercent = adjusted;
            case RAIN -> config.rainVolumePercent = adjusted;
            case NIGHT -> config.nightVolumePercent = adjusted;
            case NETHER -> config.netherVolumePercent = adjusted;
            case END -> config.endVolumePercent = adjusted;
            case COMBAT -> config.combatVolumePercent = adjusted;
            case LOW_HEALTH -> config.lowHealthVolumePercent = adjusted;
            case SPRINTING -> config.sprintingVolumePercent = adjusted;
            case SLEEPING -> config.sleepingVolumePercent = adjusted;
            case BOSS -> config.bossVolumePercent = adjusted;
            case SPECIAL_BIOME -> config.specialBiomeVolumePercent = adjusted;
            case JUKEBOX -> config.jukeboxVolumePercent = adjusted;
        }
        SpotifyConfigManager.save();
        lastTargetVolume = adjusted;
        fadeTo(adjusted, 1);
        return adjusted;
    }

    private static void fadeTo(int volume, int durationSeconds) {
        if (MusicProviderManager.isWindows()) {
            WindowsVolumeController.fadeTo(volume, durationSeconds);
        } else {
            SpotifyVolumeController.fadeTo(volume, durationSeconds);
        }
    }

    /**
     * The first match wins, so LOW_HEALTH outranks COMBAT, COMBAT outranks BOSS, and so on down to
     * NIGHT and NORMAL; the reactive* flags gate the optional categories, while UNDERWATER,
     * NETHER, END, CAVE and RAIN have no flag.
     */
    private static Environment detectEnvironment(class_310 client) {
        SpotifyConfig config = SpotifyConfigManager.get();
        // Threshold is inclusive at a quarter: with method_6063 at 20 the limit is 5.0, so 5
        // matches and 5.5 does not.
        if (config.reactiveLowHealth && client.field_1724.method_6032() <= client.field_1724.method_6063() * 0.25f) {
            return Environment.LOW_HEALTH;
        }
        if (config.reactiveCombat && client.field_1724.field_6235 > 0) {
            return Environment.COMBAT;
        }
        if (config.reactiveBosses && client.field_1705.method_1740().method_1800()) {
            return Environment.BOSS;
        }
        if (config.reactiveSleeping && client.field_1724.method_6113()) {
            return Environment.SLEEPING;
        }
        if (config.reactiveJukebox && hasPlayingJukebox(client)) {
            return Environment.JUKEBOX;
        }
        if (client.field_1724.method_5869()) {
            return Environment.UNDERWATER;
        }
        if (client.field_1687.method_27983() == class_1937.field_25180) {
            return Environment.NETHER;
        }
        if (client.field_1687.method_27983() == class_1937.field_25181) {
            return Environment.END;
        }

        // CAVE needs all three tests: the position above the player failing method_8311, a Y below
        // method_8615 plus 24, and a method_8314 level for class_1944.field_9284 of 7 or less.
        class_2338 playerPos = client.field_1724.method_24515();
        boolean covered = !client.field_1687.method_8311(playerPos.method_10084());
        boolean deepEnoughForCave = playerPos.method_10264() < client.field_1687.method_8615() + 24;
        boolean darkEnough = client.field_1687.method_8314(class_1944.field_9284, playerPos) <= 7;
        if (covered && deepEnoughForCave && darkEnough) {
            return Environment.CAVE;
        }

        if (client.field_1687.method_8520(playerPos.method_10084())) {
            return Environment.RAIN;
        }

        if (config.reactiveSprinting && client.field_1724.method_5624()) {
            return Environment.SPRINTING;
        }
        if (config.reactiveSpecialBiomes) {
            // Uses the key's path, or an empty string when method_40230 yields none; the empty
            // string contains none of the substrings tested below.
            String biome = client.field_1687.method_23753(playerPos).method_40230()
                    .map(key -> key.method_29177().method_12832()).orElse("");
            if (biome.contains("deep_dark") || biome.contains("mushroom") || biome.contains("cherry") || biome.contains("ice_spikes")) {
                return Environment.SPECIAL_BIOME;
            }
        }

        // Time wraps every 24000, and 13000 through 23000 inclusive counts as NIGHT; e.g. 37000
        // reduces to 13000 and matches.
        long timeOfDay = client.field_1687.method_8532() % 24_000L;
        if (timeOfDay >= 13_000L && timeOfDay <= 23_000L) {
            return Environment.NIGHT;
        }
        return Environment.NORMAL;
    }

    /**
     * Scans a 13×9×13 box (±6, ±4, ±6) around the player, 1521 positions, and stops at the first
     * class_2619 whose method_60784().method_60754() is true.
     */
    private static boolean hasPlayingJukebox(class_310 client) {
        class_2338 center = client.field_1724.method_24515();
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-6, -4, -6), center.method_10069(6, 4, 6))) {
            if (client.field_1687.method_8321(pos) instanceof class_2619 jukebox
                    && jukebox.method_60784().method_60754()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries method_1576, then method_1558, then the loaded dimension; the "world:" and "server:"
     * prefixes keep keys from different sources apart, and an empty string is returned when none
     * is present.
     */
    public static String currentWorldKey(class_310 client) {
        if (client.method_1576() != null) {
            return "world:" + client.method_1576().method_27728().method_150();
        }
        if (client.method_1558() != null) {
            return "server:" + client.method_1558().field_3761;
        }
        if (client.field_1687 != null) {
            return "world:" + client.field_1687.method_27983().method_29177();
        }
        return "";
    }

    /**
     * Same fallback order as currentWorldKey, but returns an unprefixed display name, and a fixed
     * label when no world is loaded.
     */
    public static String currentWorldName(class_310 client) {
        if (client.method_1576() != null) {
            return client.method_1576().method_27728().method_150();
        }
        if (client.method_1558() != null) {
            return client.method_1558().field_3752;
        }
        return client.field_1687 == null ? "Current world" : client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Runs only when the world key changes, so a profile overwrites the config once per join
     * rather than on every tick. The key is recorded even when no profile matches, the first
     * matching profile wins, and resetting lastTargetVolume makes its values fade in.
     */
    private static void applyWorldProfileIfNeeded(class_310 client, SpotifyConfig config) {
        String key = currentWorldKey(client);
        if (key.equals(activeProfileKey)) {
            return;
        }
        activeProfileKey = key;
        config.worldProfiles.stream()
                .filter(profile -> profile.worldKey().equals(key))
                .findFirst()
                .ifPresent(profile -> {
                    config.apply(profile.values());
                    SpotifyConfigManager.save();
                    lastTargetVolume = -1;
                    SpotifyClientState.get().showStatus("MusiMenu profile: " + profile.displayName());
                });
    }

    /**
     * Each constant pairs a label for status messages with the config field holding its volume;
     * volume clamps to 0–100, so out-of-range config values never reach the controllers.
     */
    @net.fabricmc.api.Environment(EnvType.CLIENT)
    private enum Environment {
        NORMAL("normal", config -> config.spotifyVolumePercent),
        CAVE("cave", config -> config.caveVolumePercent),
        UNDERWATER("underwater", config -> config.underwaterVolumePercent),
        RAIN("rain", config -> config.rainVolumePercent),
        NIGHT("night", config -> config.nightVolumePercent),
        NETHER("Nether", config -> config.netherVolumePercent),
        END("End", config -> config.endVolumePercent),
        COMBAT("combat", config -> config.combatVolumePercent),
        LOW_HEALTH("low health", config -> config.lowHealthVolumePercent),
        SPRINTING("sprinting", config -> config.sprintingVolumePercent),
        SLEEPING("sleeping", config -> config.sleepingVolumePercent),
        BOSS("boss fight", config -> config.bossVolumePercent),
        SPECIAL_BIOME("special biome", config -> config.specialBiomeVolumePercent),
        JUKEBOX("jukebox", config -> config.jukeboxVolumePercent);

        private final String displayName;
        private final VolumeProvider volumeProvider;

        Environment(String displayName, VolumeProvider volumeProvider) {
            this.displayName = displayName;
            this.volumeProvider = volumeProvider;
        }

        private int volume(SpotifyConfig config) {
            return Math.clamp(volumeProvider.get(config), 0, 100);
        }
    }

    @FunctionalInterface
    @net.fabricmc.api.Environment(EnvType.CLIENT)
    private interface VolumeProvider {
        int get(SpotifyConfig config);
    }
}
