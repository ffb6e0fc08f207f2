package dev.cylelin.spotifycontrol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import standin.game.Game;
import standin.spotify.SpotifyStandIn;

/** Starts the game example on a fresh game directory, with the mod pointed at a Spotify and lyrics stand-in. */
public final class TestGame {
    public static SpotifyStandIn spotify;

    private TestGame() {
    }

    /** Points the mod at a fresh game directory and the stand-in; call before any of the mod's classes load. */
    public static void prepare() {
        try {
            System.setProperty("fabric.gameDir", Files.createTempDirectory("musimenu-test").toString());
            spotify = SpotifyStandIn.start(0);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        String base = "http://127.0.0.1:" + spotify.port();
        for (String name : new String[] {"spotify.accountsUrl", "spotify.apiUrl", "lyrics.lrclibUrl",
                "lyrics.ttmlUrl", "lyrics.musixmatchUrl", "lyrics.neteaseUrl"}) {
            System.setProperty("musimenu." + name, base);
        }
    }

    public static Game start() {
        prepare();
        return Game.start();
    }

    /** Starts the game, chooses the Spotify API on the first-start screen, joins a world and links through the connect screen. */
    public static Game startLinked() {
        Game game = start();
        for (String command : new String[] {"button Spotify API", "world join Test", "key O", "button Client ID",
                "type test-client", "button Link"}) {
            game.run(command);
        }
        await(() -> SpotifyConfigManager.get().hasValidSession());
        game.run("esc");
        return game;
    }

    /** Waits up to ten seconds for the condition, failing the test if it never holds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new AssertionError(error);
            }
        }
    }
}
