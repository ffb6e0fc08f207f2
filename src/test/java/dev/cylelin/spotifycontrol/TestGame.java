package dev.cylelin.spotifycontrol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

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
}
