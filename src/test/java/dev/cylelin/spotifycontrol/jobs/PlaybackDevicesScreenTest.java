package dev.cylelin.spotifycontrol.jobs;

import static dev.cylelin.spotifycontrol.jobs.JobsSupport.player;

import dev.cylelin.spotifycontrol.TestGame;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;

import org.junit.jupiter.api.Test;
import standin.game.Game;

/**
 * Job 14: the Playback & Devices screen pauses and plays again, toggles shuffle and repeat with labels that follow,
 * lists the Spotify Connect devices and transfers playback.
 */
class PlaybackDevicesScreenTest {
    @Test
    void buttonsFollowThePlaybackAndADeviceClickTransfersPlayback() {
        Game game = TestGame.startLinked();
        // Waits until playback is reported, so the first button reads Pause.
        TestGame.await(() -> SpotifyClientState.get().getPlaybackState().playing());
        JobSteps.run(game, "key K", "button Playback & Devices", "button Pause");
        // Both must change: the player shows that the request landed, and the label shows that the
        // screen redrew from the new state.
        TestGame.await(() -> !player().get("is_playing").getAsBoolean() && game.run("screen").contains("button \"Play\""));
        game.run("button Play");
        TestGame.await(() -> player().get("is_playing").getAsBoolean());
        game.run("button Shuffle: OFF");
        TestGame.await(() -> game.run("screen").contains("button \"Shuffle: ON\""));
        // One press moves repeat from off to context.
        game.run("button Repeat: off");
        TestGame.await(() -> game.run("screen").contains("button \"Repeat: context\""));
        game.run("button Spotify Connect Devices");
        // A device's label is its name and type joined by a middle dot.
        TestGame.await(() -> game.run("screen").contains("button \"Pocket Phone · Smartphone\""));
        // The command names only the device, without the type shown after the dot.
        game.run("button Pocket Phone");
        // "(active)" is added to the label once the device list reflects the transfer.
        TestGame.await(() -> game.run("screen").contains("button \"Pocket Phone · Smartphone (active)\""));
    }
}
