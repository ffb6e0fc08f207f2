package dev.cylelin.spotifycontrol.jobs;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import standin.game.Game;

/**
 * Job 21: on Windows, the drum hits of the media app's audio, as the analyzer process hears them, make the HUD glow.
 * The game is told it runs on Windows; the powershell.exe stand-in plays the analyzer's side.
 */
class LiveAudioTest {
    /** The colour of the screenshot's pixel at the GUI point: a pixel of the glow's ring outside the panel. */
    private static int pixel(Game game, int x, int y) {
        // Takes a fresh screenshot on every call, since the glow changes over time.
        game.run("shot glow.png");
        try {
            // Three screen pixels per GUI pixel; the +1 lands in the middle of the block. For
            // example, GUI (10, 20) is read at (31, 61).
            return ImageIO.read(FabricLoader.getInstance().getGameDir().resolve("glow.png").toFile())
                    .getRGB(x * 3 + 1, y * 3 + 1);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Test
    void drumHitsMakeTheHudGlow() throws IOException {
        // Set before the game starts so it takes the Windows path.
        System.setProperty("os.name", "Windows 11");
        // Removed so the media session starts fresh.
        Files.deleteIfExists(Path.of(System.getenv("MUSIMENU_MEDIA_SESSION")));
        Game game = TestGame.start();
        JobSteps.run(game, "button Spotify Free", "world join Test");
        SpotifyConfigManager.get().beatReactiveHud = true;
        TestGame.await(() -> game.run("hud").contains("texture musimenu:album_art"));
        // the glow is drawn 2 px around the panel, whose cover sits 8 px in: left of the cover, 10 px
        Matcher art = Pattern.compile("texture musimenu:album_art at (\\d+),(\\d+)").matcher(game.run("hud"));
        // The match is not checked. With no album art texture in the output, group() throws
        // IllegalStateException.
        art.find();
        int x = Integer.parseInt(art.group(1)) - 10;
        // A row 20 px below the cover's top edge. For example, a cover at (40, 30) gives the point
        // (30, 50).
        int y = Integer.parseInt(art.group(2)) + 20;
        // paused, the app is silent: no glow
        game.run("key P");
        TestGame.await(() -> game.run("hud").contains("text \"▶\""));
        // The colour with the app silent is the baseline.
        int quiet = pixel(game, x, y);
        game.run("key P");
        // Any change of that pixel from the baseline counts as the glow.
        TestGame.await(() -> pixel(game, x, y) != quiet);
    }
}
