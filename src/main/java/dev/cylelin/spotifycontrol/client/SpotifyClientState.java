/*
 * Holds client-wide Spotify state in one shared instance: the last playback state, a timed status
 * message and a tick-based poll cooldown. Background work runs through runAsync on virtual
 * threads, and showStatus and showError can be called from those threads, so the action-bar update
 * is posted back to the client with execute.
 */
package dev.cylelin.spotifycontrol.client;

import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpotifyClientState {
    private static final SpotifyClientState INSTANCE = new SpotifyClientState();

    private final AtomicReference<PlaybackState> playbackState = new AtomicReference<>(PlaybackState.EMPTY);
    private volatile String statusMessage = "";
    private volatile long statusMessageUntilMs = 0L;
    /**
     * Counted down once per client tick by tickPollCooldown, so after markPolled shouldPoll stays
     * false for 20 ticks.
     */
    private int pollCooldownTicks = 0;

    private SpotifyClientState() {}

    public static SpotifyClientState get() {
        return INSTANCE;
    }

    public PlaybackState getPlaybackState() {
        return playbackState.get();
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState.set(state);
    }

    public boolean shouldPoll() {
        return pollCooldownTicks <= 0;
    }

    public void markPolled() {
        pollCooldownTicks = 20;
    }

    public void tickPollCooldown() {
        if (pollCooldownTicks > 0) pollCooldownTicks--;
    }

    /** Shows the message in Minecraft's native action bar above the hotbar. */
    public void showStatus(String message) {
        statusMessage = message;
        // getStatusMessage returns this text for 4 seconds after the call and the empty string
        // afterwards.
        statusMessageUntilMs = System.currentTimeMillis() + 4_000L;
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (minecraft.field_1724 != null) {
                minecraft.field_1724.method_7353(class_2561.method_43470(message), true);
            }
        });
    }

    public void showError(Throwable error) {
        Throwable cause = error;
        // Unwraps nested CompletionException or ExecutionException layers so the text comes from
        // the underlying cause; a wrapper with no cause is used as is, and a null message falls
        // back to a fixed text.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage() == null ? "Spotify request failed" : cause.getMessage();
        showStatus("Spotify: " + message);
    }

    public String getStatusMessage() {
        return System.currentTimeMillis() < statusMessageUntilMs ? statusMessage : "";
    }

    public void runAsync(Runnable task, Consumer<Throwable> onError) {
        // Each task gets its own virtual thread, and onError runs on that same thread, not on the
        // client thread.
        Thread.startVirtualThread(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                onError.accept(throwable);
            }
        });
    }
}
