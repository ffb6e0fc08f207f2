/*
 * Sets a Windows app's volume by writing tab-separated lines (source, provider label, percent) to
 * a long-lived PowerShell process, which runs a script copied out of the mod's resources. fadeTo
 * and setImmediately do their sending on virtual threads; a shared generation counter lets each
 * newer request cancel an older fade, while targetVolume and estimatedVolume track the last
 * requested and last sent values. send starts the process on demand under the class lock, and two
 * reader threads consume the script's output, turning ERROR or "OK\t0" replies into a status and a
 * cleared target that needsRetry reports. stopAndRestore writes the configured base volume and
 * tears the process down.
 */
package dev.cylelin.spotifycontrol.client.audio;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.media.WindowsMediaBridge;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class WindowsVolumeController {
    private static final String RESOURCE = "/assets/musimenu/windows-volume-bridge.ps1";
    private static final Path SCRIPT_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("musimenu").resolve("windows-volume-bridge.ps1");
    private static final int MAX_FADE_STEPS = 30;
    /**
     * Incremented by each fade, immediate set and stop; a running fade exits as soon as the value
     * differs from the one it captured.
     */
    private static final AtomicLong FADE_GENERATION = new AtomicLong();
    /**
     * Last successfully sent volume, or -1 when unknown; it is the starting point of the next
     * fade.
     */
    private static volatile int estimatedVolume = -1;
    /**
     * Last requested target; -1 after a failure or a stop, so needsRetry is true and the next
     * fadeTo is not dropped as a duplicate.
     */
    private static volatile int targetVolume = -1;
    private static volatile String status = "Not started";
    /**
     * Accessed under the class lock through send and the synchronized stopAndRestore.
     */
    private static Process process;
    private static BufferedWriter commands;

    private WindowsVolumeController() {
    }

    /**
     * The duration is clamped to 1–15 s and split into 200 ms steps, bounded to 3–30 steps of at
     * least 100 ms each; e.g. 2 s gives 10 steps 200 ms apart, and 15 s gives 75, capped at 30
     * steps of 500 ms. With no earlier successful send, the fade starts from the configured base
     * volume.
     */
    public static void fadeTo(int requestedVolume, int durationSeconds) {
        int target = Math.clamp(requestedVolume, 0, 100);
        if (target == targetVolume) {
            return;
        }

        targetVolume = target;
        long generation = FADE_GENERATION.incrementAndGet();
        int start = estimatedVolume >= 0
                ? estimatedVolume
                : Math.clamp(SpotifyConfigManager.get().spotifyVolumePercent, 0, 100);
        int durationMs = Math.clamp(durationSeconds, 1, 15) * 1000;
        int steps = Math.clamp(durationMs / 200, 3, MAX_FADE_STEPS);
        long delayMs = Math.max(100L, (long) durationMs / steps);

        Thread.startVirtualThread(() -> {
            for (int step = 1; step <= steps; step++) {
                if (FADE_GENERATION.get() != generation) {
                    return;
                }
                float progress = step / (float) steps;
                // Smoothstep easing: progress 0.25 gives 0.15625 and 0.5 gives 0.5, so the change
                // is slow at both ends, and step == steps yields exactly target.
                float eased = progress * progress * (3.0f - 2.0f * progress);
                int volume = Math.round(start + ((target - start) * eased));
                // A failed send clears targetVolume, so the caller's needsRetry check resends
                // later.
                if (!send(volume)) {
                    targetVolume = -1;
                    return;
                }
                estimatedVolume = volume;
                if (step < steps) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Bumping the generation cancels any running fade before the single value is sent.
     */
    public static void setImmediately(int requestedVolume) {
        int volume = Math.clamp(requestedVolume, 0, 100);
        FADE_GENERATION.incrementAndGet();
        targetVolume = volume;
        Thread.startVirtualThread(() -> {
            if (send(volume)) {
                estimatedVolume = volume;
            } else {
                targetVolume = -1;
            }
        });
    }

    /**
     * Sends the configured base volume for the current source, closes stdin, allows the script up
     * to 750 ms to exit and destroys it if still alive; the state reset below runs even when no
     * process exists.
     */
    public static synchronized void stopAndRestore() {
        FADE_GENERATION.incrementAndGet();
        Process stoppingProcess = process;
        if (stoppingProcess != null) {
            try {
                if (stoppingProcess.isAlive() && commands != null && !WindowsMediaBridge.source().isBlank()) {
                    writeCommand(WindowsMediaBridge.source(), SpotifyConfigManager.get().windowsProviderLabel,
                            SpotifyConfigManager.get().spotifyVolumePercent);
                    commands.close();
                    stoppingProcess.waitFor(750, TimeUnit.MILLISECONDS);
                }
            } catch (IOException exception) {
                SpotifyControlMod.LOGGER.debug("Unable to restore Windows media volume", exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } finally {
                if (stoppingProcess.isAlive()) {
                    stoppingProcess.destroy();
                }
            }
        }
        process = null;
        commands = null;
        estimatedVolume = -1;
        targetVolume = -1;
        status = "Stopped";
    }

    public static String status() {
        return status;
    }

    public static boolean needsRetry() {
        return targetVolume < 0;
    }

    /**
     * The source check runs outside the lock, while writes from concurrent fades are serialized by
     * the class lock so their lines cannot interleave.
     */
    private static boolean send(int volume) {
        String source = WindowsMediaBridge.source();
        if (source.isBlank()) {
            status = "No Windows media app";
            return false;
        }
        synchronized (WindowsVolumeController.class) {
            try {
                start();
                writeCommand(source, SpotifyConfigManager.get().windowsProviderLabel, volume);
                status = "Setting " + source + " to " + volume + "%";
                return true;
            } catch (IOException exception) {
                status = "Failed: " + exception.getMessage();
                SpotifyControlMod.LOGGER.warn("Unable to control Windows app volume", exception);
                return false;
            }
        }
    }

    /**
     * Reuses a live process; otherwise it copies the script from the classpath over any earlier
     * copy and launches PowerShell without a profile and with the execution policy bypassed.
     */
    private static void start() throws IOException {
        if (process != null && process.isAlive() && commands != null) {
            return;
        }
        Files.createDirectories(SCRIPT_PATH.getParent());
        try (InputStream resource = WindowsVolumeController.class.getResourceAsStream(RESOURCE)) {
            if (resource == null) {
                throw new IOException("Windows volume bridge resource is missing");
            }
            Files.copy(resource, SCRIPT_PATH, StandardCopyOption.REPLACE_EXISTING);
        }
        process = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-File", SCRIPT_PATH.toString()).start();
        commands = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        Process runningProcess = process;
        // Both output streams are drained on their own threads, and each reader holds its own
        // process reference, so a later restart does not redirect it.
        Thread.startVirtualThread(() -> readOutput(runningProcess));
        Thread.startVirtualThread(() -> readErrors(runningProcess));
        status = "Ready";
    }

    /**
     * Tabs inside the source or label become spaces, so each line keeps exactly three
     * tab-separated fields; the flush sends the line at once.
     */
    private static void writeCommand(String source, String providerLabel, int volume) throws IOException {
        commands.write(source.replace('\t', ' '));
        commands.write('\t');
        commands.write(providerLabel == null ? "" : providerLabel.replace('\t', ' '));
        commands.write('\t');
        commands.write(Integer.toString(Math.clamp(volume, 0, 100)));
        commands.newLine();
        commands.flush();
    }

    /**
     * The "OK\t0" check comes before the general "OK\t" one, so that reply resets both volume
     * fields; an "ERROR\t" reply stores the text after its six-character prefix as the status.
     */
    private static void readOutput(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(runningProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("ERROR\t")) {
                    status = line.substring(6);
                    targetVolume = -1;
                } else if (line.startsWith("OK\t0")) {
                    status = "No matching audio session";
                    targetVolume = -1;
                    estimatedVolume = -1;
                } else if (line.startsWith("OK\t")) {
                    status = "Ready";
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void readErrors(Process runningProcess) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(runningProcess.getErrorStream()))) {
            while (reader.readLine() != null) {
                // PowerShell diagnostics are intentionally ignored.
            }
        } catch (IOException ignored) {
        }
    }
}
