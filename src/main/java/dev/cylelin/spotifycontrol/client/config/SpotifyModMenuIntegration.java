/*
 * Registers SpotifyConfigScreen as the config screen Mod Menu opens for this mod, passing it the
 * parent screen.
 */
package dev.cylelin.spotifycontrol.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SpotifyModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return SpotifyConfigScreen::new;
	}
}
