/*
 * Saves the current environment settings as named reactive presets and lists up to six of them,
 * each with Apply and Delete buttons. Saving or deleting writes the config and rebuilds the whole
 * widget list. Applying copies the preset's values into the config, saves it and notifies
 * SpotifyEnvironmentAudio. A status line near the bottom reports the last save or apply.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyPresetScreen extends class_437 {
	private final class_437 parent;
	private class_342 nameField;
	/**
	 * Message shown near the bottom; when it is blank, nothing is drawn.
	 */
	private String status = "";

	public SpotifyPresetScreen(class_437 parent) {
		super(class_2561.method_43470("Custom Reactive Presets"));
		this.parent = parent;
	}

	@Override protected void method_25426() {
		int x = this.field_22789 / 2;
		nameField = method_37063(new class_342(field_22793, x - 154, 38, 204, 20, class_2561.method_43470("Preset name")));
		// Names are capped at 32 characters.
		nameField.method_1880(32);
		nameField.method_47404(class_2561.method_43470("Name your current settings"));
		method_37063(class_4185.method_46430(class_2561.method_43470("Save Current"), b -> saveCurrent()).method_46434(x + 56, 38, 98, 20).method_46431());
		rebuildPresetButtons();
	}

	private void rebuildPresetButtons() {
		int x = this.field_22789 / 2;
		int y = 70;
		SpotifyConfig config = SpotifyConfigManager.get();
		// Only the first six presets get buttons; any extras stay in the config but are not
		// listed.
		for (int i = 0; i < Math.min(6, config.reactivePresets.size()); i++) {
			// Copied to a local for the Delete lambda, which removes by position.
			int index = i;
			SpotifyConfig.ReactivePreset preset = config.reactivePresets.get(i);
			method_37063(class_4185.method_46430(class_2561.method_43470("Apply: " + preset.name()), b -> {
				config.apply(preset.values());
				SpotifyConfigManager.save();
				SpotifyEnvironmentAudio.settingsChanged();
				status = "Applied “" + preset.name() + "”";
			}).method_46434(x - 154, y + i * 24, 236, 20).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), b -> {
				// Removes by the index captured at build time; the rebuild below renumbers the
				// buttons so the remaining indices stay correct.
				config.reactivePresets.remove(index);
				SpotifyConfigManager.save();
				method_37067();
				method_25426();
			}).method_46434(x + 88, y + i * 24, 66, 20).method_46431());
		}
		// Placed below six rows (70 + 154 = 224), but kept at least 28 px above the bottom on
		// short screens.
		method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> field_22787.method_1507(parent))
			.method_46434(x - 75, Math.min(this.field_22790 - 28, y + 154), 150, 20).method_46431());
	}

	private void saveCurrent() {
		String presetName = nameField.method_1882().trim();
		if (presetName.isBlank()) {
			status = "Enter a preset name first";
			return;
		}
		SpotifyConfig config = SpotifyConfigManager.get();
		// A name that matches an existing preset, ignoring case, replaces it, and the new entry
		// goes to the end of the list.
		config.reactivePresets.removeIf(preset -> preset.name().equalsIgnoreCase(presetName));
		config.reactivePresets.add(new SpotifyConfig.ReactivePreset(presetName, config.environmentValues()));
		SpotifyConfigManager.save();
		status = "Saved “" + presetName + "”";
		// Rebuilding creates a new text field, which clears the typed name and adds a button for
		// the new preset.
		method_37067();
		method_25426();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, this.field_22789 / 2, 18, 0xFFFFFFFF);
		// The status survives rebuilds because it is a field, so a save message stays shown after
		// the widgets are rebuilt.
		if (!status.isBlank()) {
			context.method_27534(field_22793, class_2561.method_43470(status), this.field_22789 / 2, this.field_22790 - 42, 0xFFAAAAAA);
		}
	}

	@Override public void method_25419() { field_22787.method_1507(parent); }
}
