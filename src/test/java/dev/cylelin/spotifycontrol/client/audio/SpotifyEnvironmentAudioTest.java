/*
 * Checks that volume follows the player's surroundings. With environmentalAudio on, each game
 * state has its own volume percent, and the test waits for the fade to settle on it by polling
 * SpotifyApiClient.fetchVolume. The session is linked, the provider saved as SPOTIFY, and only
 * then is the game started, so it loads that configuration. reactiveConfig gives every environment
 * a distinct percent, so the volume read back shows which environment won. expectVolume runs
 * commands, polls until the target volume appears, then waits and reads again so that a fade which
 * merely passes the value fails.
 */
package dev.cylelin.spotifycontrol.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.LinkedSession;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.game.Game;

class SpotifyEnvironmentAudioTest {
    private static Game game;

    /** Links Spotify as the mod does (authorize, then exchange the code), with Spotify as the provider. */
    @BeforeAll
    static void linkSpotifyAndStart() throws Exception {
        TestGame.prepare();
        LinkedSession.link();
        SpotifyConfigManager.get().musicProvider = "SPOTIFY";
        SpotifyConfigManager.save();
        game = Game.start();
    }

    /** Distinct volumes for every environment, with reactive audio on and 1 s fades. */
    private static SpotifyConfig reactiveConfig() {
        // The world is left before the shared config is edited; each test then joins a world
        // itself.
        game.run("world leave");
        SpotifyConfig c = SpotifyConfigManager.get();
        c.environmentalAudio = true;
        // With 1 s fades, every transition settles well inside expectVolume's 10 s polling window.
        c.environmentFadeSeconds = 1;
        c.spotifyVolumePercent = 10;
        c.caveVolumePercent = 20;
        c.underwaterVolumePercent = 25;
        c.rainVolumePercent = 30;
        c.nightVolumePercent = 35;
        c.netherVolumePercent = 40;
        c.endVolumePercent = 45;
        c.combatVolumePercent = 50;
        c.lowHealthVolumePercent = 55;
        c.sprintingVolumePercent = 60;
        c.sleepingVolumePercent = 70;
        c.bossVolumePercent = 75;
        c.specialBiomeVolumePercent = 80;
        c.jukeboxVolumePercent = 85;
        return c;
    }

    private static void hurtTime(int ticks) {
        class_310 client = class_310.method_1551();
        // The write to field_6235 is queued through client.execute instead of being made from the
        // test thread.
        client.execute(() -> client.field_1724.field_6235 = ticks);
    }

    /** Runs the commands, then waits until the fade ends on the volume and stays there. */
    private static void expectVolume(int volume, String... commands) throws InterruptedException {
        for (String command : commands) {
            game.run(command);
        }
        // -1 cannot be a real volume, so at least one poll always runs. Polling stops at the
        // target or after 10 s.
        int now = -1;
        for (long end = System.currentTimeMillis() + 10_000; now != volume && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            now = SpotifyApiClient.fetchVolume().join();
        }
        // The extra 800 ms and second read catch a fade that only passed through the target on its
        // way elsewhere.
        Thread.sleep(800);
        assertEquals(volume, SpotifyApiClient.fetchVolume().join(), "after " + String.join(", ", commands));
    }

    @Test
    void environmentsTakePriorityInOrderAndFadesEndOnTheirVolume() throws InterruptedException {
        reactiveConfig();
        game.run("world join Plain");
        // A very large field_6235 keeps combat in effect until hurtTime(0) clears it.
        hurtTime(1_000_000);
        // All conditions are on at once and low health (55) wins. Each later step removes the
        // current winner, which spells out the order: combat 50, boss 75, sleeping 70, jukebox 85,
        // underwater 25, nether 40, end 45, cave 20, rain 30, sprinting 60, special biome 80,
        // night 35, then the base 10.
        expectVolume(55, "health 2", "bossbar on", "sleeping on", "jukebox on", "underwater on", "dimension nether",
                "sky off", "light 0", "rain on", "sprinting on", "biome cherry_grove", "time 18000");
        expectVolume(50, "health 20");
        hurtTime(0);
        // No command is needed here; clearing the combat value through hurtTime is what changes
        // the volume.
        expectVolume(75);
        expectVolume(70, "bossbar off");
        expectVolume(85, "sleeping off");
        expectVolume(25, "jukebox off");
        expectVolume(40, "underwater off");
        expectVolume(45, "dimension end");
        // Back in the overworld, the sky is still off and the light is 0, so the cave volume of 20
        // applies.
        expectVolume(20, "dimension overworld");
        expectVolume(30, "sky on");
        expectVolume(60, "rain off");
        expectVolume(80, "sprinting off");
        expectVolume(35, "biome plains");
        expectVolume(10, "time 1000");
    }

    @Test
    void worldProfileAppliesWhenItsWorldIsJoined() throws InterruptedException {
        SpotifyConfig config = reactiveConfig();
        // The profile is built while the base volume is 12, and the live setting then goes back to
        // 10, so reading 12 after the join shows the profile was applied.
        config.spotifyVolumePercent = 12;
        config.worldProfiles.add(new SpotifyConfig.WorldProfile("world:Fjord", "Fjord", config.environmentValues()));
        config.spotifyVolumePercent = 10;
        expectVolume(12, "world join Fjord");
        assertEquals(12, SpotifyConfigManager.get().spotifyVolumePercent);
    }
}
