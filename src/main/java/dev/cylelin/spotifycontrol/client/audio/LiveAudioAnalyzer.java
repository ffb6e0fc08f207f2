/*
 * Runs a PowerShell analyzer script as a child process on Windows while a HUD or visualizer
 * setting needs live audio, and turns its output into pulse, level and spectrum values for
 * rendering. Each tick decides whether the process should run; start copies the bundled files into
 * a per-version folder under the config directory and launches PowerShell, and two virtual threads
 * read its stdout and stderr. Each stdout line is one JSON frame that parseFrame writes into
 * static fields. The getters report zero unless a frame arrived within the last 750 ms, and drum
 * pulses fade to zero 160 ms after a hit.
 */
package dev.cylelin.spotifycontrol.client.audio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/** Bundles and runs a small Windows process that analyzes the active audio output. */
@Environment(EnvType.CLIENT)
public final class LiveAudioAnalyzer {
    private static final String RESOURCE_ROOT = "/assets/musimenu/audio/";
    private static final String[] RESOURCE_FILES = {
            "windows-audio-analyzer.ps1",
            "NAudio.dll",
            "NAudio-LICENSE.txt"
    };
    /**
     * The folder name ends in runtimeVersion(), so each mod version extracts its files into its
     * own folder.
     */
    private static final Path ANALYZER_DIR = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("musimenu")
            .resolve("audio-analyzer")
            .resolve(runtimeVersion());

    private static final int SPECTRUM_BANDS = 16;

    /**
     * Always replaced as a whole array that is filled before it is assigned, so a reader sees the
     * bands of a single frame.
     */
    private static volatile float[] spectrum = new float[SPECTRUM_BANDS];
    private static volatile float level;
    private static volatile float beatStrength;
    private static volatile long lastBeatAtMs;
    private static volatile float kickStrength;
    private static volatile long lastKickAtMs;
    private static volatile float snareStrength;
    private static volatile long lastSnareAtMs;
    private static volatile float bassStrength;
    private static volatile long lastBassAtMs;
    private static volatile float allStrength;
    private static volatile long lastAllAtMs;
    /**
     * Not volatile like its neighbours; it is read in beatPulse and written in parseFrame and
     * stop, all of which are synchronized.
     */
    private static float combinedStrength;
    private static long lastCombinedAtMs;
    private static volatile long lastFrameAtMs;
    private static volatile boolean active;
    private static volatile String error = "";
    private static volatile long nextStartAttemptMs;

    /**
     * Assigned under the class lock in start and stop; the reader threads compare their own
     * process against it to notice they were replaced.
     */
    private static Process process;

    private LiveAudioAnalyzer() {}

    public static void tick() {
        SpotifyConfig config = SpotifyConfigManager.get();
        // The process is wanted when the beat-reactive HUD takes its pulse from "drums", or when
        // any visualizer mode other than "off" is set.
        boolean wanted = (config.beatReactiveHud && "drums".equals(config.hudPulseSource))
                || !"off".equals(config.visualizerMode);
        // stop runs again on every tick while the analyzer is unwanted; it only destroys a process
        // if one exists and resets the fields.
        if (!wanted || !isWindows()) {
            stop();
            return;
        }
        start();
    }

    public static synchronized void start() {
        // Returns while the current process lives; once it exits, the next tick relaunches it
        // unless a failed launch set a backoff.
        if (process != null && process.isAlive()) return;
        if (System.currentTimeMillis() < nextStartAttemptMs) return;
        try {
            Files.createDirectories(ANALYZER_DIR);
            // Files are copied on every launch with REPLACE_EXISTING, so the folder matches the
            // bundled resources; a missing resource aborts the launch with an IOException.
            for (String file : RESOURCE_FILES) copyResource(file);
            process = new ProcessBuilder(
                    "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", ANALYZER_DIR.resolve("windows-audio-analyzer.ps1").toString())
                    .start();
            // Captured so each reader thread keeps the process it was started for, even after the
            // field changes.
            Process runningProcess = process;
            Thread.startVirtualThread(() -> readOutput(runningProcess));
            Thread.startVirtualThread(() -> readErrors(runningProcess));
            error = "";
            nextStartAttemptMs = 0L;
        } catch (IOException exception) {
            error = exception.getMessage();
            // Sets a 3-second backoff, e.g. a failure at t=10000 ms blocks start until t=13000 ms.
            nextStartAttemptMs = System.currentTimeMillis() + 3_000L;
            SpotifyControlMod.LOGGER.error("Unable to start the live audio analyzer", exception);
        }
    }

    public static synchronized void stop() {
        if (process != null) process.destroy();
        process = null;
        active = false;
        level = 0.0f;
        // Resetting every value makes the getters report silence at once; status becomes "stopped"
        // unless an error text is still set.
        spectrum = new float[SPECTRUM_BANDS];
        lastFrameAtMs = 0L;
        lastBeatAtMs = 0L;
        beatStrength = 0.0f;
        lastKickAtMs = 0L;
        kickStrength = 0.0f;
        lastSnareAtMs = 0L;
        snareStrength = 0.0f;
        lastBassAtMs = 0L;
        bassStrength = 0.0f;
        lastAllAtMs = 0L;
        allStrength = 0.0f;
        combinedStrength = 0.0f;
        lastCombinedAtMs = 0L;
    }

    public static float beatPulse() {
        // "both" matches no case in the switch, so this returns the combined pulse.
        return beatPulse("both");
    }

    /**
     * "clap" reads the snare fields and any unknown mode falls to the combined pulse; the lock
     * keeps each strength paired with the timestamp written in the same frame.
     */
    public static synchronized float beatPulse(String drumMode) {
        if (!fresh()) return 0.0f;
        return switch (drumMode) {
            case "kick" -> decayedPulse(kickStrength, lastKickAtMs);
            case "clap" -> decayedPulse(snareStrength, lastSnareAtMs);
            case "bass" -> decayedPulse(bassStrength, lastBassAtMs);
            case "all" -> decayedPulse(allStrength, lastAllAtMs);
            default -> decayedPulse(combinedStrength, lastCombinedAtMs);
        };
    }

    private static float decayedPulse(float strength, long detectedAtMs) {
        // A timestamp in the future counts as age zero and gives full strength; a timestamp of 0
        // is far in the past and gives 0.
        long ageMs = Math.max(0L, System.currentTimeMillis() - detectedAtMs);
        if (ageMs >= 160L) return 0.0f;
        // Quadratic fade over 160 ms: strength 0.8 at age 80 ms gives decay 0.5 and a pulse of 0.8
        // × 0.25 = 0.2.
        float decay = 1.0f - (ageMs / 160.0f);
        return Math.clamp(strength * decay * decay, 0.0f, 1.0f);
    }

    public static float spectrum(int index) {
        if (!fresh() || index < 0 || index >= SPECTRUM_BANDS) return 0.0f;
        return spectrum[index];
    }

    public static float level() {
        return fresh() ? level : 0.0f;
    }

    public static boolean active() {
        return fresh() && active;
    }

    public static String status() {
        // Checked in this order: any error text wins, then a dead or missing process, then stale
        // frames; an error line from stderr shows until a frame parses and clears it.
        if (!error.isBlank()) return "error - " + error;
        if (process == null || !process.isAlive()) return "stopped";
        if (!fresh()) return "waiting for audio";
        return active ? "live audio detected" : "listening";
    }

    private static boolean fresh() {
        // For example, a last frame 800 ms ago fails this check, so every getter returns zero
        // until a new frame arrives.
        return lastFrameAtMs > 0L && System.currentTimeMillis() - lastFrameAtMs <= 750L;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("windows");
    }

    private static void copyResource(String file) throws IOException {
        Path target = ANALYZER_DIR.resolve(file);
        try (InputStream resource = LiveAudioAnalyzer.class.getResourceAsStream(RESOURCE_ROOT + file)) {
            if (resource == null) throw new IOException("Missing live audio analyzer resource: " + file);
            Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String runtimeVersion() {
        String version = FabricLoader.getInstance().getModContainer(SpotifyControlMod.MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("development");
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // version "1.2+mc" gives "runtime-1.2_mc".
        return "runtime-" + version.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static void readOutput(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(runningProcess.getInputStream()))) {
            String line;
            // The loop ends at end of stream or as soon as this process is no longer the current
            // one, so frames from a replaced process are ignored.
            while ((line = reader.readLine()) != null && runningProcess == process) {
                parseFrame(line);
            }
        } catch (IOException exception) {
            // A read error from a process that was stopped or replaced is not recorded.
            if (runningProcess == process) error = exception.getMessage();
        }
    }

    private static void readErrors(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(runningProcess.getErrorStream()))) {
            String line;
            // Reading stderr also keeps its pipe from filling; every line overwrites error and is
            // logged at debug level.
            while ((line = reader.readLine()) != null && runningProcess == process) {
                error = line;
                SpotifyControlMod.LOGGER.debug("Live audio analyzer: {}", line);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Values are clamped to 0..1, and missing or null fields read as 0 or false. A drum strength
     * and its timestamp change only when the frame reports a value above zero, so a silent frame
     * lets the last hit fade instead of cutting it off.
     */
    static synchronized void parseFrame(String line) {
        try {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            long nowMs = System.currentTimeMillis();
            active = bool(json, "active");
            level = decimal(json, "level");
            float detectedBeat = decimal(json, "beat");
            if (detectedBeat > 0.0f) {
                beatStrength = detectedBeat;
                lastBeatAtMs = System.currentTimeMillis();
            }
            float detectedKick = decimal(json, "kick");
            float detectedSnare = decimal(json, "clap");
            float detectedBass = decimal(json, "bass");
            float detectedAll = decimal(json, "all");
            if (detectedKick > 0.0f) {
                kickStrength = detectedKick;
                lastKickAtMs = nowMs;
            }
            if (detectedSnare > 0.0f) {
                snareStrength = detectedSnare;
                lastSnareAtMs = nowMs;
            }
            if (detectedBass > 0.0f) {
                bassStrength = detectedBass;
                lastBassAtMs = nowMs;
            }
            if (detectedAll > 0.0f) {
                allStrength = detectedAll;
                lastAllAtMs = nowMs;
            }
            float detectedCombined = decimal(json, "combined");
            if (detectedCombined > 0.0f) {
                combinedStrength = detectedCombined;
                lastCombinedAtMs = nowMs;
            }
            // Without separate drum fields, the beat value stands in for the kick.
            if (!json.has("kick") && !json.has("clap") && detectedBeat > 0.0f) {
                kickStrength = detectedBeat;
                lastKickAtMs = System.currentTimeMillis();
            }
            // A missing or non-array spectrum keeps the previous bands; a shorter array leaves the
            // remaining bands at 0, a longer one is cut to 16, and null entries become 0.
            JsonArray values = json.has("spectrum") && json.get("spectrum").isJsonArray()
                    ? json.getAsJsonArray("spectrum") : null;
            if (values != null) {
                float[] nextSpectrum = new float[SPECTRUM_BANDS];
                for (int index = 0; index < Math.min(SPECTRUM_BANDS, values.size()); index++) {
                    JsonElement value = values.get(index);
                    nextSpectrum[index] = value == null || value.isJsonNull()
                            ? 0.0f : Math.clamp(value.getAsFloat(), 0.0f, 1.0f);
                }
                spectrum = nextSpectrum;
            }
            lastFrameAtMs = System.currentTimeMillis();
            error = "";
        } catch (RuntimeException exception) {
            error = "invalid analyzer data";
        }
    }

    private static boolean bool(JsonObject json, String field) {
        // A non-null value that Gson cannot read as a boolean throws, and parseFrame catches it.
        return json.has(field) && !json.get(field).isJsonNull() && json.get(field).getAsBoolean();
    }

    private static float decimal(JsonObject json, String field) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        return json.has(field) && !json.get(field).isJsonNull()
                ? Math.clamp(json.get(field).getAsFloat(), 0.0f, 1.0f) : 0.0f;
    }
}
