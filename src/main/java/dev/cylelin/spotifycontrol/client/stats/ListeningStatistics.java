/*
 * Accumulates listening time and play counts while music is playing, and persists them as
 * pretty-printed JSON in the loader's config directory. load reads the current file, or the legacy
 * one if the current file is absent, and rewrites legacy data under the new name. tick is meant to
 * be called repeatedly: it adds the time since its previous call to the total, per-provider and
 * per-track counters, and saves at most about every 30 seconds. snapshot summarizes the same
 * static Stats for display.
 */
package dev.cylelin.spotifycontrol.client.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ListeningStatistics {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("musimenu-statistics.json");
    private static final Path LEGACY_PATH = FabricLoader.getInstance().getConfigDir().resolve("musicraft-statistics.json");
    /**
     * Replaced wholesale by load, so references to the old instance go stale after loading.
     */
    private static Stats stats = new Stats();
    private static long lastTickMs;
    private static long lastSaveMs;
    /**
     * Track id that last had a play counted; reset to empty whenever counting stops, so resuming
     * the same track counts a new play.
     */
    private static String lastCountedTrack = "";

    private ListeningStatistics() {}

    public static void load() {
        Path source = Files.exists(PATH) ? PATH : LEGACY_PATH;
        if (!Files.exists(source)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(source)) {
            Stats loaded = GSON.fromJson(reader, Stats.class);
            if (loaded != null) {
                stats = loaded;
                // A JSON file with an explicit null for a map would leave that field null, which
                // tick and snapshot cannot handle.
                stats.sanitize();
                if (source.equals(LEGACY_PATH)) {
                    // Migrates legacy data by writing it to PATH, so later loads read PATH and
                    // ignore the legacy file.
                    save();
                }
            }
        } catch (Exception error) {
            SpotifyControlMod.LOGGER.warn("Unable to load MusiMenu listening statistics", error);
        }
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        // The first call only sets the baseline and counts nothing.
        if (lastTickMs == 0L) {
            lastTickMs = now;
            return;
        }
        // Capped so a long gap between ticks counts as 2000 ms at most; lastTickMs advances even
        // when nothing is counted, so idle time is never added later.
        long elapsed = Math.min(2_000L, now - lastTickMs);
        lastTickMs = now;

        SpotifyConfig config = SpotifyConfigManager.get();
        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        TrackInfo track = state.track();
        if (!config.listeningStatistics || config.privacyMode || !state.playing() || !track.hasTrack()) {
            lastCountedTrack = "";
            return;
        }

        stats.totalListeningMs += elapsed;
        String provider = MusicProviderManager.isSpotify()
                ? "Spotify"
                : track.contextName();
        // Non-Spotify providers take their label from the track's context name, falling back to
        // the configured label when that is blank.
        if (provider == null || provider.isBlank()) {
            provider = SpotifyConfigManager.get().windowsProviderLabel;
        }
        stats.providerMs.merge(provider, elapsed, Long::sum);

        // Entries are keyed by track id, and title and artist are overwritten each tick so the
        // latest names win.
        TrackStats entry = stats.tracks.computeIfAbsent(track.id(), ignored -> new TrackStats(track.name(), track.artists()));
        entry.listeningMs += elapsed;
        entry.title = track.name();
        entry.artist = track.artists();
        // A play is counted on the first counted tick of an id that differs from the previous one;
        // ticks of A, A, B, A count three plays.
        if (!track.id().equals(lastCountedTrack)) {
            entry.plays++;
            lastCountedTrack = track.id();
        }

        // lastSaveMs starts at zero, so the first counted tick saves immediately.
        if (now - lastSaveMs >= 30_000L) {
            save();
            lastSaveMs = now;
        }
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(stats, writer);
            }
        } catch (Exception error) {
            SpotifyControlMod.LOGGER.warn("Unable to save MusiMenu listening statistics", error);
        }
    }

    public static Snapshot snapshot() {
        // The top track is chosen by listening time, not by play count.
        TrackStats top = stats.tracks.values().stream()
                .max(Comparator.comparingLong(value -> value.listeningMs))
                .orElse(null);
        String topTrack = top == null ? "No listening data yet" : top.title + " — " + top.artist;
        String topProvider = stats.providerMs.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse("None");
        // Total plays are summed over every track entry.
        long plays = stats.tracks.values().stream().mapToLong(value -> value.plays).sum();
        return new Snapshot(stats.totalListeningMs, stats.tracks.size(), plays, topTrack, topProvider);
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(long listeningMs, int uniqueTracks, long plays, String topTrack, String topProvider) {}

    @Environment(EnvType.CLIENT)
    private static final class Stats {
        private long totalListeningMs;
        private Map<String, TrackStats> tracks = new HashMap<>();
        /**
         * Milliseconds listened per provider label.
         */
        private Map<String, Long> providerMs = new HashMap<>();

        private void sanitize() {
            if (tracks == null) {
                tracks = new HashMap<>();
            }
            if (providerMs == null) {
                providerMs = new HashMap<>();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class TrackStats {
        private String title;
        private String artist;
        private long listeningMs;
        private long plays;

        private TrackStats(String title, String artist) {
            this.title = title;
            this.artist = artist;
        }
    }
}
