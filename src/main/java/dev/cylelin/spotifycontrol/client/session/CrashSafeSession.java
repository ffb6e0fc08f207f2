package dev.cylelin.spotifycontrol.client.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the last playback display in a JSON file under the config directory so it can be shown
 * again after the client restarts. All state here is static and shared.
 */
@Environment(EnvType.CLIENT)
public final class CrashSafeSession {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path SESSION_PATH = FabricLoader.getInstance().getConfigDir().resolve("musimenu-session.json");
    private static final long PROGRESS_SAVE_INTERVAL_MS = 5_000L;
    /**
     * Snapshots older than 12 hours (43,200,000 ms) are not restored.
     */
    private static final long MAX_RESTORE_AGE_MS = 12L * 60L * 60L * 1_000L;

    /**
     * Signature and time of the last successful save; tick compares against them to decide whether
     * to write again.
     */
    private static String lastSignature = "";
    private static long lastSavedAtMs = 0L;
    /**
     * Until this time, shouldKeepRestoredDisplay may keep the restored track over empty incoming
     * states.
     */
    private static long restoreGraceUntilMs = 0L;

    private CrashSafeSession() {
    }

    /**
     * Loads the saved snapshot into the client state. The state is left untouched when the file is
     * missing, has no track, has a non-positive save time, is older than 12 hours, or has a blank
     * track id. Unreadable or malformed JSON is logged, not thrown.
     */
    public static void restore() {
        if (!Files.exists(SESSION_PATH)) {
            return;
        }

        try {
            SessionSnapshot snapshot = GSON.fromJson(Files.readString(SESSION_PATH), SessionSnapshot.class);
            if (snapshot == null || snapshot.track == null || snapshot.savedAtMs <= 0L) {
                return;
            }

            long now = System.currentTimeMillis();
            if (now - snapshot.savedAtMs > MAX_RESTORE_AGE_MS || snapshot.track.id == null || snapshot.track.id.isBlank()) {
                return;
            }

            TrackInfo track = new TrackInfo(
                    snapshot.track.id,
                    safe(snapshot.track.name, "Nothing playing"),
                    safe(snapshot.track.artists, ""),
                    snapshot.track.albumArtUrl,
                    safe(snapshot.track.albumName, ""),
                    safe(snapshot.track.contextType, ""),
                    safe(snapshot.track.contextUri, ""),
                    safe(snapshot.track.contextName, ""),
                    Math.max(0L, snapshot.track.durationMs)
            );

            // A track that was playing is advanced by the time since the snapshot, capped at its duration.
            long progress = Math.max(0L, snapshot.progressMs);
            // Example: 60,000 ms saved while playing 90 s ago, on a 120,000 ms track, gives
            // 150,000, capped to 120,000. A paused track keeps its saved progress.
            if (snapshot.playing) {
                progress += Math.max(0L, now - snapshot.savedAtMs);
            }
            if (track.durationMs() > 0L) {
                progress = Math.min(progress, track.durationMs());
            }

            SpotifyClientState.get().setPlaybackState(new PlaybackState(
                    track,
                    snapshot.playing,
                    progress,
                    now,
                    snapshot.shuffle,
                    safe(snapshot.repeatMode, "off"),
                    safe(snapshot.deviceId, ""),
                    safe(snapshot.deviceName, "")
            ));

            // Seeding these from the file means tick writes again only once the state changes or
            // the saved time is 5 s old.
            lastSignature = signature(snapshot);
            lastSavedAtMs = snapshot.savedAtMs;
            // Gives the live provider ten seconds to report a real track before an empty report
            // replaces the restored one.
            restoreGraceUntilMs = now + 10_000L;

            SpotifyControlMod.LOGGER.info("Restored MusiMenu's last playback display");
        } catch (IOException | RuntimeException exception) {
            SpotifyControlMod.LOGGER.warn("Unable to restore the previous MusiMenu session", exception);
        }
    }

    /**
     * Writes when a field in the signature changes, or every 5 s so progress stays fresh; a change
     * in progress alone never triggers a write.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        SessionSnapshot snapshot = capture(now);
        String signature = signature(snapshot);
        if (!signature.equals(lastSignature) || now - lastSavedAtMs >= PROGRESS_SAVE_INTERVAL_MS) {
            save(snapshot);
        }
    }

    public static void saveNow() {
        save(capture(System.currentTimeMillis()));
    }

    /**
     * True only within the grace window, when the incoming state is null or trackless and the
     * current state still has a track.
     */
    public static boolean shouldKeepRestoredDisplay(PlaybackState incoming) {
        return System.currentTimeMillis() < restoreGraceUntilMs
                && (incoming == null || !incoming.track().hasTrack())
                && SpotifyClientState.get().getPlaybackState().track().hasTrack();
    }

    private static SessionSnapshot capture(long now) {
        SpotifyConfig config = SpotifyConfigManager.get();
        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        TrackInfo track = state.track();

        SessionSnapshot snapshot = new SessionSnapshot();
        snapshot.version = 1;
        snapshot.savedAtMs = now;
        snapshot.provider = safe(config.musicProvider, MusicProviderManager.UNSET);
        snapshot.windowsProviderLabel = safe(config.windowsProviderLabel, "Windows Media");
        snapshot.showMiniPlayer = config.showMiniPlayer;
        snapshot.playing = state.playing();
        snapshot.progressMs = state.currentProgressMs();
        snapshot.shuffle = state.shuffle();
        snapshot.repeatMode = safe(state.repeatMode(), "off");
        snapshot.deviceId = safe(state.deviceId(), "");
        snapshot.deviceName = safe(state.deviceName(), "");

        // With no track, the snapshot's track stays null, and restore ignores such a file.
        if (track != null && track.hasTrack()) {
            TrackSnapshot savedTrack = new TrackSnapshot();
            savedTrack.id = safe(track.id(), "");
            savedTrack.name = safe(track.name(), "");
            savedTrack.artists = safe(track.artists(), "");
            savedTrack.albumArtUrl = track.albumArtUrl();
            savedTrack.albumName = safe(track.albumName(), "");
            savedTrack.contextType = safe(track.contextType(), "");
            savedTrack.contextUri = safe(track.contextUri(), "");
            savedTrack.contextName = safe(track.contextName(), "");
            savedTrack.durationMs = Math.max(0L, track.durationMs());
            snapshot.track = savedTrack;
        }

        return snapshot;
    }

    private static void save(SessionSnapshot snapshot) {
        try {
            byte[] json = GSON.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
            Files.createDirectories(SESSION_PATH.getParent());

            Path temporary = SESSION_PATH.resolveSibling(SESSION_PATH.getFileName() + ".tmp");
            try {
                try (FileChannel channel = FileChannel.open(
                        temporary,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE)) {
                    ByteBuffer buffer = ByteBuffer.wrap(json);
                    // A single write may not take all the bytes, so it loops until the buffer is
                    // drained.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                    // Forcing to disk before the rename keeps a crash from leaving a renamed but
                    // incomplete file.
                    channel.force(true);
                }

                try {
                    Files.move(
                            temporary,
                            SESSION_PATH,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING
                    );
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Falls back to a plain replace where the file system cannot move atomically.
                    Files.move(temporary, SESSION_PATH, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Removes the temporary file left by a failed write or move; after a successful
                // move it is already gone.
                Files.deleteIfExists(temporary);
            }

            // Updated only after a successful write, so a failed save is retried on the next tick.
            lastSignature = signature(snapshot);
            lastSavedAtMs = snapshot.savedAtMs;
        } catch (IOException exception) {
            SpotifyControlMod.LOGGER.warn("Unable to save the current MusiMenu session", exception);
        }
    }

    /**
     * Progress, device and save time are left out, so they never force a save by themselves. The
     * NUL separator keeps adjacent fields from running together.
     */
    private static String signature(SessionSnapshot snapshot) {
        String trackId = snapshot.track == null ? "" : safe(snapshot.track.id, "");
        return snapshot.provider
                + "\0" + snapshot.windowsProviderLabel
                + "\0" + snapshot.showMiniPlayer
                + "\0" + trackId
                + "\0" + snapshot.playing
                + "\0" + snapshot.shuffle
                + "\0" + snapshot.repeatMode;
    }

    private static String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Gson reads and writes these fields by name; renaming one stops existing files from restoring
     * it.
     */
    @Environment(EnvType.CLIENT)
    private static final class SessionSnapshot {
        private int version;
        private long savedAtMs;
        private String provider;
        private String windowsProviderLabel;
        private boolean showMiniPlayer;
        private TrackSnapshot track;
        private boolean playing;
        private long progressMs;
        private boolean shuffle;
        private String repeatMode;
        private String deviceId;
        private String deviceName;
    }

    @Environment(EnvType.CLIENT)
    private static final class TrackSnapshot {
        private String id;
        private String name;
        private String artists;
        private String albumArtUrl;
        private String albumName;
        private String contextType;
        private String contextUri;
        private String contextName;
        private long durationMs;
    }
}
