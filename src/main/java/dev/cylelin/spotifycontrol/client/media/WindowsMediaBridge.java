package dev.cylelin.spotifycontrol.client.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class WindowsMediaBridge {
    private static final String RESOURCE = "/assets/musimenu/windows-media-bridge.ps1";
    private static final Path SCRIPT_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("spotifyreact")
            .resolve("windows-media-bridge.ps1");
    private static final String COMMAND_RESOURCE = "/assets/musimenu/windows-media-command.ps1";
    private static final Path COMMAND_SCRIPT_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("spotifyreact")
            .resolve("windows-media-command.ps1");

    private static volatile PlaybackState state = PlaybackState.EMPTY;
    private static volatile boolean connected;
    private static volatile String source = "";
    private static volatile String error = "";
    private static volatile String commandStatus = "Not tested";
    private static volatile String cachedArtworkTrackId = "";
    private static volatile byte[] cachedArtwork = new byte[0];
    private static volatile long nextArtworkRetryAt;
    private static Process process;
    private static Process commandProcess;
    private static BufferedWriter commandInput;
    private static BufferedReader commandOutput;
    private static final Object COMMAND_LOCK = new Object();

    private WindowsMediaBridge() {
    }

    public static synchronized void start() {
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            Files.createDirectories(SCRIPT_PATH.getParent());
            copyResource(RESOURCE, SCRIPT_PATH);
            copyResource(COMMAND_RESOURCE, COMMAND_SCRIPT_PATH);
            process = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-ExecutionPolicy", "Bypass",
                    "-File", SCRIPT_PATH.toString(),
                    "-ProviderLabel", configuredProviderLabel(SpotifyConfigManager.get().windowsProviderLabel))
                    .start();
            Process runningProcess = process;
            Thread.startVirtualThread(() -> readOutput(runningProcess));
            Thread.startVirtualThread(() -> readErrors(runningProcess));
            synchronized (COMMAND_LOCK) {
                startCommandBridge();
            }
            error = "";
        } catch (IOException exception) {
            error = exception.getMessage();
            SpotifyControlMod.LOGGER.error("Unable to start Windows Media bridge", exception);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
        }
        process = null;
        synchronized (COMMAND_LOCK) {
            stopCommandBridge();
        }
        connected = false;
        state = PlaybackState.EMPTY;
        cachedArtworkTrackId = "";
        cachedArtwork = new byte[0];
        nextArtworkRetryAt = 0L;
    }

    public static PlaybackState state() {
        return state;
    }

    public static boolean connected() {
        return connected;
    }

    public static String source() {
        return source;
    }

    public static String error() {
        return error;
    }

    public static String commandStatus() {
        return commandStatus;
    }

    public static CompletableFuture<Void> command(String command) {
        return command(command, null);
    }

    public static CompletableFuture<Void> seekTo(long positionMs) {
        return command("seek", Math.max(0L, positionMs));
    }

    private static CompletableFuture<Void> command(String command, Long positionMs) {
        if (!connected) {
            return CompletableFuture.failedFuture(new IllegalStateException("No active Windows media session"));
        }
        return CompletableFuture.runAsync(() -> {
            synchronized (COMMAND_LOCK) {
                IOException lastFailure = null;
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        startCommandBridge();
                        commandInput.write(command.replace('\t', ' '));
                        commandInput.write('\t');
                        commandInput.write(Long.toString(positionMs == null ? -1L : positionMs));
                        commandInput.write('\t');
                        commandInput.write(configuredProviderLabel(
                                SpotifyConfigManager.get().windowsProviderLabel)
                                .replace('\t', ' '));
                        commandInput.newLine();
                        commandInput.flush();
                        String response = commandOutput.readLine();
                        if (response == null) {
                            throw new IOException("Windows Media command bridge stopped");
                        }
                        if (!response.equals("OK") && !response.startsWith("OK\t")) {
                            String message = response.startsWith("ERROR\t") ? response.substring(6) : "Windows rejected the media command";
                            commandStatus = message;
                            throw new IOException(message);
                        }
                        commandStatus = response.startsWith("OK\t") ? response.substring(3) : "Windows Media Session";
                        return;
                    } catch (IOException exception) {
                        lastFailure = exception;
                        stopCommandBridge();
                    }
                }
                throw new RuntimeException(lastFailure);
            }
        });
    }

    private static void startCommandBridge() throws IOException {
        if (commandProcess != null && commandProcess.isAlive() && commandInput != null && commandOutput != null) {
            return;
        }
        stopCommandBridge();
        commandProcess = new ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-ExecutionPolicy", "Bypass",
                "-File", COMMAND_SCRIPT_PATH.toString())
                .start();
        commandInput = new BufferedWriter(new OutputStreamWriter(commandProcess.getOutputStream()));
        commandOutput = new BufferedReader(new InputStreamReader(commandProcess.getInputStream()));
        Process runningCommandProcess = commandProcess;
        Thread.startVirtualThread(() -> readErrors(runningCommandProcess));
    }

    private static void stopCommandBridge() {
        if (commandInput != null) {
            try {
                commandInput.close();
            } catch (IOException ignored) {
            }
        }
        if (commandOutput != null) {
            try {
                commandOutput.close();
            } catch (IOException ignored) {
            }
        }
        if (commandProcess != null && commandProcess.isAlive()) {
            commandProcess.destroy();
        }
        commandProcess = null;
        commandInput = null;
        commandOutput = null;
    }

    private static void copyResource(String resourceName, Path target) throws IOException {
        try (InputStream resource = WindowsMediaBridge.class.getResourceAsStream(resourceName)) {
            if (resource == null) {
                throw new IOException("Windows Media bridge resource is missing: " + resourceName);
            }
            Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void readOutput(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(runningProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                parseState(line);
            }
        } catch (IOException exception) {
            if (runningProcess == process) {
                error = exception.getMessage();
            }
        }
    }

    private static void readErrors(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(runningProcess.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                SpotifyControlMod.LOGGER.debug("Windows Media bridge: {}", line);
            }
        } catch (IOException ignored) {
        }
    }

    private static void parseState(String line) {
        try {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            connected = bool(json, "connected");
            if (!connected) {
                state = PlaybackState.EMPTY;
                error = string(json, "error");
                return;
            }

            source = string(json, "source");
            String title = string(json, "title");
            String artist = string(json, "artist");
            String album = string(json, "album");
            long positionMs = number(json, "positionMs");
            long durationMs = number(json, "durationMs");
            boolean playing = bool(json, "playing");
            String trackId = Integer.toHexString((source + "\u0000" + title + "\u0000" + artist + "\u0000" + album).hashCode());

            if (title.isBlank()) {
                state = PlaybackState.EMPTY;
                return;
            }

            String providerLabel = configuredProviderLabel(SpotifyConfigManager.get().windowsProviderLabel);
            boolean neutralBrowser = "Browser".equals(providerLabel);
            TrackInfo track = new TrackInfo(
                    trackId,
                    title,
                    artist,
                    neutralBrowser ? null : "windows://" + trackId,
                    album,
                    "windows",
                    source,
                    providerLabel,
                    durationMs);
            PlaybackState previous = state;
            if (playing && previous.playing() && previous.track().id().equals(trackId)) {
                long expectedPosition = previous.currentProgressMs();
                if (positionMs < expectedPosition && expectedPosition - positionMs <= 250L) {
                    positionMs = expectedPosition;
                }
            }
            state = new PlaybackState(
                    track,
                    playing,
                    positionMs,
                    System.currentTimeMillis());

            String artwork = string(json, "artwork");
            if (neutralBrowser) {
                cachedArtworkTrackId = "";
                cachedArtwork = new byte[0];
            } else if (!artwork.isBlank()) {
                byte[] artworkBytes = Base64.getDecoder().decode(artwork);
                cachedArtworkTrackId = trackId;
                cachedArtwork = artworkBytes;
                nextArtworkRetryAt = System.currentTimeMillis() + 2000L;
                AlbumArtCache.provideBytes(trackId, artworkBytes);
            } else if (trackId.equals(cachedArtworkTrackId)
                    && !AlbumArtCache.hasArtFor(trackId)
                    && System.currentTimeMillis() >= nextArtworkRetryAt) {
                nextArtworkRetryAt = System.currentTimeMillis() + 2000L;
                AlbumArtCache.provideBytes(trackId, cachedArtwork);
            }
            error = "";
        } catch (Exception exception) {
            error = exception.getMessage();
        }
    }

    static String configuredProviderLabel(String configuredLabel) {
        return configuredLabel == null || configuredLabel.isBlank() ? "Windows Media" : configuredLabel;
    }

    private static String string(JsonObject json, String field) {
        return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : "";
    }

    private static boolean bool(JsonObject json, String field) {
        return json.has(field) && !json.get(field).isJsonNull() && json.get(field).getAsBoolean();
    }

    private static long number(JsonObject json, String field) {
        return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsLong() : 0L;
    }
}
