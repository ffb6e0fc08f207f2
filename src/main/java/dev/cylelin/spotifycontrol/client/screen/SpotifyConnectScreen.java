/*
 * Lets the player enter a client ID and link a Spotify account through a browser login that
 * redirects to a local callback. startLinkFlow saves the ID and creates a PKCE verifier, challenge
 * and state, from which it builds the authorize URL. A background task then starts a callback
 * server, waits for the authorization code and exchanges it. Every outcome is posted back through
 * field_22787.execute, which updates status and re-enables the link button; on success the
 * provider is switched to Spotify and saved. The browser button does nothing until an authorize
 * URL exists.
 */
package dev.cylelin.spotifycontrol.client.screen;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyAuthCallbackServer;
import dev.cylelin.spotifycontrol.spotify.SpotifyAuthManager;

import java.net.URI;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SpotifyConnectScreen extends class_437 {
    private final class_437 parent;
    private class_342 clientIdField;
    private class_4185 linkButton;
    private class_4185 openBrowserButton;
    /**
     * Message shown under the buttons; a blank text hides it, and statusIsError picks red over
     * green.
     */
    private class_2561 status = class_2561.method_43473();
    /**
     * Empty until a link flow starts; kept when the widgets are rebuilt, so the browser button can
     * be re-enabled.
     */
    private String authorizeUrl = "";
    private boolean statusIsError;

    public SpotifyConnectScreen(class_437 parent) {
        super(class_2561.method_43471("screen.spotifycontrol.connect.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int centerX = field_22789 / 2;
        int y = field_22790 / 4;
        clientIdField = new class_342(field_22793, centerX - 150, y + 24, 300, 20,
                class_2561.method_43471("screen.spotifycontrol.connect.client_id"));
        // Caps the entered ID at 128 characters.
        clientIdField.method_1880(128);
        clientIdField.method_1852(SpotifyConfigManager.get().clientId);
        method_37063(clientIdField);

        linkButton = method_37063(class_4185.method_46430(class_2561.method_43471("screen.spotifycontrol.connect.link"),
                        button -> startLinkFlow())
                .method_46434(centerX - 154, y + 56, 150, 20)
                .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("screen.spotifycontrol.connect.disconnect"),
                        button -> disconnect())
                .method_46434(centerX + 4, y + 56, 150, 20)
                .method_46431());
        openBrowserButton = method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.spotifycontrol.connect.open_browser"),
                        button -> openLoginPage())
                .method_46434(centerX - 154, y + 84, 308, 20)
                .method_46431());
        // The widgets are recreated on each init, so the enabled state is restored from whether a
        // URL was already built.
        openBrowserButton.field_22763 = !authorizeUrl.isBlank();

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(centerX - 75, y + 122, 150, 20)
                .method_46431());
    }

    private void startLinkFlow() {
        SpotifyConfig config = SpotifyConfigManager.get();
        // The trimmed ID is stored and saved before validation, so even a rejected blank entry
        // replaces the saved value.
        config.clientId = clientIdField.method_1882().trim();
        SpotifyConfigManager.save();

        if (!config.hasCredentials()) {
            status = class_2561.method_43471("screen.spotifycontrol.connect.missing_client_id");
            statusIsError = true;
            return;
        }

        status = class_2561.method_43471("screen.spotifycontrol.connect.waiting");
        statusIsError = false;
        // Stays disabled until the background task reports success or failure, which prevents
        // overlapping link attempts.
        linkButton.field_22763 = false;
        var verifier = SpotifyAuthManager.generateCodeVerifier();
        var challenge = SpotifyAuthManager.generateCodeChallenge(verifier);
        var state = SpotifyAuthManager.generateState();
        // The verifier and state stay in this method: state goes to the callback server, verifier
        // to the code exchange.
        authorizeUrl = SpotifyAuthManager.buildAuthorizeUrl(config.clientId, challenge, state);
        openBrowserButton.field_22763 = true;

        SpotifyClientState.get().runAsync(() -> {
            // try-with-resources closes the callback server on every path, including failures and
            // thrown errors.
            try (SpotifyAuthCallbackServer callbackServer = new SpotifyAuthCallbackServer(state)) {
                // The browser is opened only after the server exists, so the redirect has a
                // listener waiting.
                field_22787.execute(() -> {
                    status = class_2561.method_43471("screen.spotifycontrol.connect.browser_opened");
                    openLoginPage();
                });
                // join blocks the background task until each step finishes; failures surface
                // wrapped, and errorMessage unwraps them.
                var code = callbackServer.waitForAuthorizationCode().join();
                SpotifyAuthManager.exchangeAuthorizationCode(config.clientId, code, verifier).join();
                field_22787.execute(() -> {
                    config.musicProvider = "SPOTIFY";
                    config.setupVersion = 2;
                    SpotifyConfigManager.save();
                    MusicProviderManager.providerChanged();
                    status = class_2561.method_43471("screen.spotifycontrol.connect.success");
                    statusIsError = false;
                    linkButton.field_22763 = true;
                });
            } catch (Exception exception) {
                String message = errorMessage(exception);
                SpotifyControlMod.LOGGER.error("Spotify linking failed", exception);
                field_22787.execute(() -> {
                    status = class_2561.method_43470(message);
                    statusIsError = true;
                    linkButton.field_22763 = true;
                });
            }
        }, error -> {
            // Handles failures reported for the task as a whole, outside the try block above.
            SpotifyControlMod.LOGGER.error("Spotify linking task failed", error);
            field_22787.execute(() -> {
                status = class_2561.method_43470(errorMessage(error));
                statusIsError = true;
                linkButton.field_22763 = true;
            });
        });
    }

    /**
     * Launch failures are logged and shown as an error status instead of being thrown to the
     * button handler.
     */
    private void openLoginPage() {
        if (authorizeUrl.isBlank()) {
            return;
        }
        try {
            class_156.method_668().method_673(URI.create(authorizeUrl));
        } catch (Exception exception) {
            SpotifyControlMod.LOGGER.error("Unable to open Spotify login page", exception);
            status = class_2561.method_43470("Could not open the browser. Check latest.log for details.");
            statusIsError = true;
        }
    }

    /**
     * Unwraps CompletionException and ExecutionException layers down to the first other cause and
     * uses its message, falling back to a generic text when it is null or blank.
     */
    private static String errorMessage(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null || cause.getMessage().isBlank()
                ? "Spotify linking failed"
                : cause.getMessage();
    }

    /**
     * Clears the stored session and shows a neutral, non-error status.
     */
    private void disconnect() {
        SpotifyConfigManager.clearSession();
        status = class_2561.method_43471("screen.spotifycontrol.connect.disconnected");
        statusIsError = false;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        int centerX = field_22789 / 2;
        int y = field_22790 / 4;
        graphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43471("screen.spotifycontrol.connect.instructions"),
                centerX, y + 12, 0xFFAAAAAA);
        graphics.method_51439(field_22793, class_2561.method_43471("screen.spotifycontrol.connect.client_id"),
                centerX - 150, y + 14, 0xFFFFFFFF, false);
        // Status is drawn only when it has visible text, 110 pixels below the top anchor.
        if (!status.getString().isBlank()) {
            graphics.method_27534(field_22793, status, centerX, y + 110, statusIsError ? 0xFFFF5555 : 0xFF55FF55);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
