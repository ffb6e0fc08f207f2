/*
 * Lists available Spotify Connect devices, fetched asynchronously from SpotifyApiClient, as up to
 * seven buttons. Clicking one that is not restricted and has a non-blank id requests a playback
 * transfer, then re-runs method_25426 to reload the list. rebuild() clears and recreates every
 * widget from the current devices and status. It runs once at once with the loading message, and
 * again when the fetch result is applied inside field_22787.execute.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.SpotifyDevice;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyDevicesScreen extends class_437 {
    private final class_437 parent;
    /**
     * Starts empty, so the first rebuild shows only the Done button under the loading message.
     */
    private List<SpotifyDevice> devices = List.of();
    private String status = "Loading devices…";

    public SpotifyDevicesScreen(class_437 parent) {
        super(class_2561.method_43470("Spotify Connect Devices"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        rebuild();
        SpotifyApiClient.fetchDevices().whenComplete((loaded, error) -> field_22787.execute(() -> {
            // On any error the list is emptied. An empty status string means devices were found,
            // and method_25394 then draws no status line.
            devices = error == null ? loaded : List.of();
            status = error == null ? (devices.isEmpty() ? "No available devices" : "")
                    : "Unable to load devices";
            rebuild();
        }));
    }

    private void rebuild() {
        method_37067();
        int centerX = this.field_22789 / 2;
        int y = 44;
        for (int i = 0; i < Math.min(7, devices.size()); i++) {
            SpotifyDevice device = devices.get(i);
            // Active is tested first, so a device that is both active and restricted is labelled
            // active.
            String suffix = device.active() ? " (active)" : device.restricted() ? " (restricted)" : "";
            class_4185 button = class_4185.method_46430(class_2561.method_43470(device.name() + " · " + device.type() + suffix), ignored -> {
                if (!device.restricted() && device.id() != null && !device.id().isBlank()) {
                    // On success the whole screen re-initialises, issuing a new fetch so the
                    // active marker is refreshed. Failures are passed to
                    // SpotifyClientState.showError.
                    SpotifyApiClient.transferPlayback(device.id()).thenRun(() -> field_22787.execute(this::method_25426)).exceptionally(error -> {
                        SpotifyClientState.get().showError(error);
                        return null;
                    });
                }
            }).method_46434(centerX - 154, y + i * 24, 308, 20).method_46431();
            // Restricted devices stay listed, but with field_22763 false, in line with the click
            // guard above.
            button.field_22763 = !device.restricted();
            method_37063(button);
        }
        // Done is placed below room for at least seven rows. With 3 devices it sits at 44 + 7 * 24
        // + 8 = 220. The min with field_22790 - 30 keeps it 30 pixels above the bottom edge on
        // short windows.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> field_22787.method_1507(parent))
                .method_46434(centerX - 75, Math.min(this.field_22790 - 30, y + Math.max(7, devices.size()) * 24 + 8), 150, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, -1);
        if (!status.isBlank()) {
            context.method_27534(this.field_22793, class_2561.method_43470(status), this.field_22789 / 2, 32, 0xFFAAAAAA);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
