/*
 * Keeps one shared SpotifyConfig in a static field. load replaces it from musimenu.json or with
 * defaults, get returns the live object that callers mutate in place, and save writes it back as
 * pretty-printed JSON. Until load runs, get returns a default instance.
 */
package dev.cylelin.spotifycontrol.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.cylelin.spotifycontrol.SpotifyControlMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Loads and saves {@link SpotifyConfig} as musimenu.json in Fabric's config folder. */
public final class SpotifyConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("musimenu.json");
    private static SpotifyConfig config = new SpotifyConfig();

    private SpotifyConfigManager() {
    }

    public static void load() {
        // The config is reset first, so a missing or unreadable file leaves defaults rather than
        // values from an earlier load.
        config = new SpotifyConfig();
        if (!Files.exists(PATH)) {
            return;
        }
        try {
            SpotifyConfig loaded = GSON.fromJson(Files.readString(PATH), SpotifyConfig.class);
            // Gson returns null for empty content, which keeps the defaults, and malformed JSON
            // lands in the RuntimeException branch below.
            if (loaded != null) {
                config = loaded;
            }
        } catch (IOException | RuntimeException error) {
            SpotifyControlMod.LOGGER.warn("Unable to read the MusiMenu config, using defaults", error);
        }
    }

    public static SpotifyConfig get() {
        return config;
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(config));
        } catch (IOException error) {
            SpotifyControlMod.LOGGER.warn("Unable to save the MusiMenu config", error);
        }
    }

    /** Forgets the Spotify tokens; the client ID stays. */
    public static void clearSession() {
        config.accessToken = "";
        config.refreshToken = "";
        config.tokenExpiresAtMs = 0L;
        save();
    }
}
