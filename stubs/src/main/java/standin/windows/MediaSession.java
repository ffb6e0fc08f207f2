// Stands in for one Windows media app: its media session (track, playing, position) and its audio session volume.
// The state lives in one properties file shared by the bridge, command and volume processes, locked while it is
// read and written: env MUSIMENU_MEDIA_SESSION, default ${TMPDIR:-/tmp}/musimenu-media-session.properties.
package standin.windows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;

import javax.imageio.ImageIO;

final class MediaSession {
    static final List<Track> TRACKS = List.of(
            new Track("Harbor Lights", "Tin Signal", "Low Tide Radio", 204_000L, 0x2A9D8F),
            new Track("Paper Satellites", "Mira Vale", "Static Gardens", 231_000L, 0xE76F51),
            new Track("Northbound Glass", "The Quiet Engines", "Coldframe", 252_000L, 0x6D597A),
            new Track("Ember Lane", "Juniper Row", "Lanterns", 178_000L, 0xE9C46A));
    private static final List<String> BROWSERS = List.of(
            "chrome", "msedge", "firefox", "308046b0af4a39cb", "opera", "brave", "vivaldi");

    String app;
    int track;
    boolean playing;
    long positionMs;
    int volume;

    private MediaSession() {
    }

    /** Locks the shared file, brings the session up to now, applies the change and writes the session back. */
    static <R> R edit(String label, Function<MediaSession, R> change) throws IOException {
        Path file = file();
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            Properties stored = new Properties();
            stored.load(Channels.newInputStream(channel));
            long now = System.currentTimeMillis();
            MediaSession session = new MediaSession();
            session.app = stored.getProperty("app", defaultApp(label));
            session.track = Math.floorMod(Integer.parseInt(stored.getProperty("track", "0")), TRACKS.size());
            session.playing = Boolean.parseBoolean(stored.getProperty("playing", "true"));
            session.positionMs = Long.parseLong(stored.getProperty("positionMs", "0"));
            session.volume = Integer.parseInt(stored.getProperty("volume", "100"));
            long updatedAtMs = Long.parseLong(stored.getProperty("updatedAtMs", Long.toString(now)));
            if (session.playing) {
                session.positionMs += Math.max(0L, now - updatedAtMs);
            }
            // The app plays on through its list, as a player does.
            while (session.positionMs >= session.current().durationMs()) {
                session.positionMs -= session.current().durationMs();
                session.track = (session.track + 1) % TRACKS.size();
            }

            R result = change.apply(session);

            stored.setProperty("app", session.app);
            stored.setProperty("track", Integer.toString(session.track));
            stored.setProperty("playing", Boolean.toString(session.playing));
            stored.setProperty("positionMs", Long.toString(session.positionMs));
            stored.setProperty("updatedAtMs", Long.toString(now));
            stored.setProperty("volume", Integer.toString(session.volume));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stored.store(bytes, "MusiMenu stand-in Windows media session");
            ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
            channel.truncate(0);
            while (buffer.hasRemaining()) {
                channel.write(buffer, buffer.position());
            }
            return result;
        }
    }

    static Path file() {
        String path = System.getenv("MUSIMENU_MEDIA_SESSION");
        if (path != null && !path.isBlank()) {
            return Path.of(path);
        }
        String tmp = System.getenv("TMPDIR");
        return Path.of(tmp == null || tmp.isBlank() ? "/tmp" : tmp, "musimenu-media-session.properties");
    }

    /** The app opened on this machine: MUSIMENU_MEDIA_APP, else the one the first label asks for. */
    private static String defaultApp(String label) {
        String app = System.getenv("MUSIMENU_MEDIA_APP");
        if (app != null && !app.isBlank()) {
            return app;
        }
        return "Spotify".equals(label) ? "Spotify.exe" : "Chrome";
    }

    /** The same choice of app as the scripts: Spotify its app, YouTube Music and SoundCloud theirs or a browser. */
    boolean matches(String label) {
        String id = app.toLowerCase(Locale.ROOT);
        boolean browser = BROWSERS.stream().anyMatch(id::contains);
        return switch (label) {
            case "Spotify" -> id.contains("spotify");
            case "YouTube Music" -> id.contains("youtube") || browser;
            case "SoundCloud" -> id.contains("soundcloud") || browser;
            default -> true;
        };
    }

    Track current() {
        return TRACKS.get(track);
    }

    void skip(int by) {
        track = Math.floorMod(track + by, TRACKS.size());
        positionMs = 0L;
    }

    /** Like a player's previous button: back to the start first, the track before when already near it. */
    void previous() {
        if (positionMs > 3_000L) {
            positionMs = 0L;
        } else {
            skip(-1);
        }
    }

    void seek(long targetMs) {
        positionMs = Math.clamp(targetMs, 0L, current().durationMs() - 1L);
    }

    record Track(String title, String artist, String album, long durationMs, int rgb) {
        /** A 64x64 PNG of the track's one colour, base64. */
        String artwork() {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            var graphics = image.createGraphics();
            graphics.setColor(new Color(rgb));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            return Base64.getEncoder().encodeToString(png.toByteArray());
        }
    }
}
