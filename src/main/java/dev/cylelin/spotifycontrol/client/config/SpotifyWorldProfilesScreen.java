/*
 * Saves the current reactive settings as a profile tied to the current world or server, and lists
 * up to six stored profiles with Load and Delete buttons. Each init reads the world key once, and
 * the save button is inactive when that key is blank. After a save or delete, the widgets are
 * cleared and init runs again so the list matches the config. The status field outlives those
 * rebuilds and is drawn near the bottom of the screen.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.audio.SpotifyEnvironmentAudio;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyWorldProfilesScreen extends class_437 {
    private final class_437 parent;
    private String status = "";

    public SpotifyWorldProfilesScreen(class_437 parent) {
        super(class_2561.method_43470("World & Server Profiles"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2;
        int y = 52;
        String key = SpotifyEnvironmentAudio.currentWorldKey(field_22787);
        // removeIf before add keeps at most one profile per key. Saving again replaces the old
        // profile and moves it to the end of the list.
        class_4185 save = method_37063(class_4185.method_46430(class_2561.method_43470("Save Current Reactive Settings Here"), button -> {
            if (key.isBlank()) {
                status = "Join a world or server first";
                return;
            }
            SpotifyConfig config = SpotifyConfigManager.get();
            config.worldProfiles.removeIf(profile -> profile.worldKey().equals(key));
            config.worldProfiles.add(new SpotifyConfig.WorldProfile(
                    key,
                    SpotifyEnvironmentAudio.currentWorldName(field_22787),
                    config.environmentValues()
            ));
            SpotifyConfigManager.save();
            status = "Profile saved for this world/server";
            // Clearing before init is needed, or the rebuilt buttons would stack on top of the old
            // ones.
            method_37067();
            method_25426();
        }).method_46434(x - 154, y, 308, 20).method_46431());
        save.field_22763 = !key.isBlank();

        SpotifyConfig config = SpotifyConfigManager.get();
        // Only the first six profiles get buttons; any further ones stay in the config and just
        // aren't listed.
        for (int index = 0; index < Math.min(6, config.worldProfiles.size()); index++) {
            // Delete removes by index. The index stays valid because the whole list is rebuilt
            // after every delete.
            int profileIndex = index;
            SpotifyConfig.WorldProfile profile = config.worldProfiles.get(index);
            method_37063(class_4185.method_46430(class_2561.method_43470("Load: " + profile.displayName()), button -> {
                // Loading copies the profile's values into the config, saves, and notifies the
                // audio code. The list is unchanged, so no rebuild is needed.
                config.apply(profile.values());
                SpotifyConfigManager.save();
                SpotifyEnvironmentAudio.settingsChanged();
                status = "Loaded profile";
            }).method_46434(x - 154, y + 30 + index * 24, 236, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Delete"), button -> {
                config.worldProfiles.remove(profileIndex);
                SpotifyConfigManager.save();
                method_37067();
                method_25426();
            }).method_46434(x + 88, y + 30 + index * 24, 66, 20).method_46431());
        }
        // Done sits below six rows at 52+184 = 236. On short screens it is raised to 28 px above
        // the bottom edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(x - 75, Math.min(field_22790 - 28, y + 184), 150, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFFFF);
        String here = SpotifyEnvironmentAudio.currentWorldName(field_22787);
        graphics.method_27534(field_22793, class_2561.method_43470("Current: " + here), field_22789 / 2, 32, 0xFFAAAAAA);
        // An empty status draws nothing; messages appear 42 px above the bottom.
        if (!status.isBlank()) {
            graphics.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, field_22790 - 42, 0xFFAAAAAA);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
