/*
 * Configures the LAN phone remote and shows a QR code and link for pairing. The on/off state and
 * port are kept locally, and saveAndApply() normalises the port, persists both and tells
 * LanRemoteServer to restart or refresh. refreshPairing() then reloads the URL and status and
 * rebuilds the QR matrix that the render method draws. Toggling the remote rebuilds the whole
 * screen, because the pairing buttons take their enabled state only when the widgets are created.
 */
package dev.cylelin.spotifycontrol.client.config;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import dev.cylelin.spotifycontrol.client.remote.LanRemoteServer;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyLanRemoteScreen extends class_437 {
    private final class_437 parent;
    private boolean enabled;
    private int port;
    private class_342 portField;
    private BitMatrix qrCode;
    /**
     * Start empty rather than null, since the render method calls isBlank() on the link.
     */
    private String pairingUrl = "";
    private String status = "";

    public SpotifyLanRemoteScreen(class_437 parent) {
        super(class_2561.method_43470("MusiMenu LAN Phone Remote"));
        this.parent = parent;
        SpotifyConfig config = SpotifyConfigManager.get();
        enabled = config.lanRemoteEnabled;
        port = config.lanRemotePort;
    }

    @Override
    protected void method_25426() {
        int center = field_22789 / 2;
        int left = center - 154;
        method_37063(class_4185
                .method_46430(enabledMessage(), button -> {
                    enabled = !enabled;
                    saveAndApply();
                    rebuild();
                }).method_46434(left, 42, 308, 20)
                .method_46431());
        portField = new class_342(field_22793, left, 76, 92, 20, class_2561.method_43470("LAN remote port"));
        portField.method_1880(5);
        // The filter allows only up to five digits, including empty text, so parsing later can
        // fail only on an empty field.
        portField.method_1890(value -> value.matches("[0-9]{0,5}"));
        portField.method_1852(Integer.toString(port));
        method_37063(portField);
        method_37063(class_4185.method_46430(class_2561.method_43470("Apply port"), button -> {
            readPort();
            saveAndApply();
            refreshPairing();
        }).method_46434(left + 98, 76, 102, 20).method_46431()).field_22763 = enabled;
        method_37063(class_4185
                .method_46430(class_2561.method_43470("Copy link"), button -> {
                    refreshPairing();
                    // Nothing is copied and the status is left alone when there is no link.
                    if (!pairingUrl.isBlank()) {
                        field_22787.field_1774.method_1455(pairingUrl);
                        status = "Pairing link copied";
                    }
                }).method_46434(left + 206, 76, 102, 20)
                .method_46431()).field_22763 = enabled;
        method_37063(class_4185
                .method_46430(class_2561.method_43470("Create new pairing code"), button -> {
                    // Regenerates first, then refreshes so the new URL and QR code are shown.
                    LanRemoteServer.regeneratePairing();
                    refreshPairing();
                }).method_46434(left, 104, 308, 20)
                .method_46431()).field_22763 = enabled;
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> close())
                .method_46434(center - 75, Math.min(field_22790 - 30, 272), 150, 20).method_46431());
        refreshPairing();
    }

    private class_2561 enabledMessage() {
        return class_2561.method_43470("LAN phone remote: " + (enabled ? "ON" : "OFF"));
    }

    private void readPort() {
        try {
            // Out-of-range ports are pulled into 1024..65535, e.g. "80" becomes 1024 and "99999"
            // becomes 65535; empty text falls back to 8765, and the normalised number is written
            // back to the field.
            port = Math.clamp(Integer.parseInt(portField.method_1882()), 1024, 65535);
        } catch (NumberFormatException ignored) {
            port = 8765;
        }
        portField.method_1852(Integer.toString(port));
    }

    private void saveAndApply() {
        readPort();
        SpotifyConfig config = SpotifyConfigManager.get();
        // The comparison is made before the config is overwritten. A changed port or state
        // triggers settingsChanged(), otherwise only a tick runs.
        boolean serverSettingsChanged = config.lanRemoteEnabled != enabled || config.lanRemotePort != port;
        config.lanRemoteEnabled = enabled;
        config.lanRemotePort = port;
        SpotifyConfigManager.save();
        if (serverSettingsChanged) {
            LanRemoteServer.settingsChanged();
        } else {
            LanRemoteServer.tick();
        }
        refreshPairing();
    }

    private void refreshPairing() {
        // The server is ticked only while the remote is on; the URL is still read either way.
        if (enabled) {
            LanRemoteServer.tick();
        }
        pairingUrl = LanRemoteServer.pairingUrl();
        status = enabled
                ? LanRemoteServer.status()
                : "Remote is disabled";
        // The result is null for a blank link or an encode failure, and the render method then
        // skips drawing the code.
        qrCode = createQr(pairingUrl);
    }

    private void rebuild() {
        field_22787.method_1507(new SpotifyLanRemoteScreen(parent));
    }

    private static BitMatrix createQr(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // The QR code is requested at 45 by 45 with a 1-module margin and medium error
            // correction; renderQr reads the matrix's real size rather than assuming 45.
            return new QRCodeWriter()
                    .encode(
                            value,
                            BarcodeFormat.QR_CODE,
                            45,
                            45,
                            Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
        } catch (WriterException ignored) {
            return null;
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        int center = field_22789 / 2;
        graphics.method_27534(field_22793, field_22785, center, 16, 0xFFFFFFFF);
        graphics.method_25300(
                field_22793, "Use a phone on the same Wi-Fi network.", center, 28, 0xFFAAAAAA);
        graphics.method_51433(field_22793, "Port", center - 154, 66, 0xFFAAAAAA, false);
        // While disabled, only a hint is drawn, with no QR code, status or link.
        if (!enabled) {
            graphics.method_25300(field_22793, "Turn the remote on to create a private pairing link.", center,
                    150, 0xFF999999);
            return;
        }
        if (qrCode != null) renderQr(graphics, qrCode, center, 132, 112);
        graphics.method_25300(
                field_22793,
                status,
                center,
                248,
                LanRemoteServer.isRunning() ? 0xFF80D6A0 : 0xFFFF7777);
        String shownLink = pairingUrl.isBlank()
                ? "No pairing link available"
                : field_22793.method_27523(pairingUrl, 300);
        graphics.method_25300(field_22793, shownLink, center, 259, 0xFF888888);
    }

    private static void renderQr(class_332 graphics, BitMatrix matrix, int centerX, int y, int maxSize) {
        // The scale is a whole number of pixels per module: a 45-wide matrix with maxSize 112
        // gives scale 2, size 90, x = centerX - 45. A matrix wider than maxSize still gets scale
        // 1.
        int scale = Math.max(1, maxSize / matrix.getWidth());
        int size = matrix.getWidth() * scale;
        int x = centerX - size / 2;
        // A white border 4 pixels wide is drawn behind the modules so the code stands on a light
        // background.
        graphics.method_25294(x - 4, y - 4, x + size + 4, y + size + 4, 0xFFFFFFFF);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int column = 0; column < matrix.getWidth(); column++) {
                // BitMatrix.get takes the column first and then the row.
                if (matrix.get(column, row)) {
                    graphics.method_25294(
                            x + column * scale,
                            y + row * scale,
                            x + (column + 1) * scale,
                            y + (row + 1) * scale,
                            0xFF111315);
                }
            }
        }
    }

    private void close() {
        // Closing also saves and applies, so a port typed but never applied still takes effect.
        saveAndApply();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() {
        close();
    }
}
