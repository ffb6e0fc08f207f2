/*
 * Offers playback controls on a screen whose buttons are built from a snapshot of the playback
 * state taken at init. Each button hands an action to run(), which performs it asynchronously,
 * refreshes the provider state, then rebuilds the widgets on the client thread so the labels
 * match. Ticking also rebuilds when the playing flag differs from the one recorded at build time.
 * Shuffle, repeat and devices are active only while the provider is Spotify.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyPlaybackScreen extends class_437 {
	@FunctionalInterface
	@Environment(EnvType.CLIENT)
	private interface Action {
		CompletableFuture<Void> run();
	}

	private final class_437 parent;
	/**
	 * Playing flag the current buttons were built from; it is compared on every tick to detect a
	 * change.
	 */
	private boolean builtPlaying;
	public SpotifyPlaybackScreen(class_437 parent) { super(class_2561.method_43470("MusiMenu Playback")); this.parent = parent; }

	@Override
	protected void method_25426() {
		int x = this.field_22789 / 2; int y = 48;
		PlaybackState playback = SpotifyClientState.get().getPlaybackState();
		builtPlaying = playback.playing();
		// Both the label and the chosen action come from the snapshot taken at init.
		method_37063(class_4185.method_46430(class_2561.method_43470(playback.playing() ? "Pause" : "Play"), b -> run(playback.playing() ? MusicProviderManager::pause : MusicProviderManager::play)).method_46434(x - 154, y, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Previous"), b -> run(MusicProviderManager::previous)).method_46434(x - 50, y, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Next"), b -> run(MusicProviderManager::next)).method_46434(x + 54, y, 100, 20).method_46431());
		// Unlike Play/Pause, shuffle reads the state at click time and sends its inverse.
		class_4185 shuffle = class_4185.method_46430(class_2561.method_43470("Shuffle: " + onOff(playback.shuffle())), b -> run(() -> SpotifyApiClient.setShuffle(!SpotifyClientState.get().getPlaybackState().shuffle()))).method_46434(x - 154, y + 28, 150, 20).method_46431();
		shuffle.field_22763 = MusicProviderManager.isSpotify();
		method_37063(shuffle);
		// Cycles off to context to track to off; any other stored mode also goes to off.
		class_4185 repeat = class_4185.method_46430(class_2561.method_43470("Repeat: " + playback.repeatMode()), b -> { String mode = switch (SpotifyClientState.get().getPlaybackState().repeatMode()) { case "off" -> "context"; case "context" -> "track"; default -> "off"; }; run(() -> SpotifyApiClient.setRepeat(mode)); }).method_46434(x + 4, y + 28, 150, 20).method_46431();
		repeat.field_22763 = MusicProviderManager.isSpotify();
		method_37063(repeat);
		class_4185 devices = class_4185.method_46430(class_2561.method_43470("Spotify Connect Devices"), b -> field_22787.method_1507(new SpotifyDevicesScreen(this))).method_46434(x - 154, y + 56, 308, 20).method_46431();
		devices.field_22763 = MusicProviderManager.isSpotify();
		method_37063(devices);
		method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> field_22787.method_1507(parent)).method_46434(x - 75, y + 94, 150, 20).method_46431());
	}

	private void run(Action action) {
		// Joins inside the async task so refresh starts only after the action finishes, and the
		// rebuild only after refresh; any failure goes to showError.
		SpotifyClientState.get().runAsync(() -> {
			action.run().join();
			MusicProviderManager.refresh().join();
			// Widget changes are posted to the client thread, which clears all widgets before init
			// rebuilds them.
			field_22787.execute(() -> { method_37067(); method_25426(); });
		}, SpotifyClientState.get()::showError);
	}

	// A Windows media app reports its new state after refresh() completes, so follow it here.
	@Override
	public void method_25393() {
		// Rebuilding records the new flag in builtPlaying, so this fires once per change.
		if (SpotifyClientState.get().getPlaybackState().playing() != builtPlaying) { method_37067(); method_25426(); }
	}

	private static String onOff(boolean value) { return value ? "ON" : "OFF"; }
	@Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { super.method_25394(context, mouseX, mouseY, delta); context.method_27534(field_22793, field_22785, this.field_22789 / 2, 20, 0xFFFFFFFF); }
	@Override public void method_25419() { field_22787.method_1507(parent); }
}
