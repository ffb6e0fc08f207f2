/*
 * Lets the player choose which music source the mod reads and controls. The screen shows five
 * choices as cards: two columns of two, plus one centred card below, with a close button under
 * them. A click writes the choice into the shared config and saves it. It then notifies
 * MusicProviderManager and returns to the parent screen, or to a connect screen when the Spotify
 * API is chosen without a valid session. Init and render each work out the same card geometry on
 * their own, so a layout change must be made in both. The firstSetup flag only changes the title
 * and the close-button label.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.client.screen.SpotifyConnectScreen;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyProviderScreen extends class_437 {
    /**
     * Two cards plus the gap make a grid 158*2+10 = 326 px wide; one row step is
     * CARD_HEIGHT+ROW_GAP = 48 px.
     */
    private static final int CARD_WIDTH = 158;
    private static final int CARD_HEIGHT = 42;
    private static final int COLUMN_GAP = 10;
    private static final int ROW_GAP = 6;

    private final class_437 parent;
    private final boolean firstSetup;

    public SpotifyProviderScreen(class_437 parent, boolean firstSetup) {
        super(class_2561.method_43470(firstSetup ? "Welcome to MusiMenu" : "Change Music Provider"));
        this.parent = parent;
        this.firstSetup = firstSetup;
    }

    @Override
    protected void method_25426() {
        int centerX = field_22789 / 2;
        // The block of cards is centred vertically but never starts above y=48, which leaves room
        // for the title at 20 and the subtitle at 33. A height of 480 gives (480-190)/2 = 145; a
        // height of 240 gives 25, which is raised to 48.
        int top = Math.max(48, (field_22790 - 190) / 2);
        // The columns sit on either side of centerX with half the gap each. At width 854, centerX
        // is 427, leftX is 427-158-5 = 264 and rightX is 432.
        int leftX = centerX - CARD_WIDTH - COLUMN_GAP / 2;
        int rightX = centerX + COLUMN_GAP / 2;

        addProviderButton(leftX, top, "Spotify API", this::chooseSpotify);
        addProviderButton(rightX, top, "Spotify Free", () -> chooseWindows("Spotify"));
        addProviderButton(leftX, top + CARD_HEIGHT + ROW_GAP, "YouTube Music", () -> chooseWindows("YouTube Music"));
        addProviderButton(rightX, top + CARD_HEIGHT + ROW_GAP, "SoundCloud", () -> chooseWindows("SoundCloud"));
        addProviderButton(centerX - CARD_WIDTH / 2, top + (CARD_HEIGHT + ROW_GAP) * 2, "Browser", () -> chooseWindows("Browser"));

        String closeLabel = this.firstSetup ? "Set Up Later" : "Cancel";
        // The close button sits in a fourth row slot, 4 px lower, and only switches back to the
        // parent, so the config stays untouched.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(closeLabel), button -> this.field_22787.method_1507(this.parent))
                .method_46434(centerX - CARD_WIDTH / 2, top + (CARD_HEIGHT + ROW_GAP) * 3 + 4, CARD_WIDTH, 20)
                .method_46431());
    }

    /**
     * Each button is inset 4 px into its card and is 22 px tall, ending at y+26. This keeps the
     * lower part of the card free for the subtitle that render draws at y+30.
     */
    private void addProviderButton(int x, int y, String text, Runnable action) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470(text), button -> action.run())
                .method_46434(x + 4, y + 4, CARD_WIDTH - 8, 22)
                .method_46431());
    }

    /**
     * The config is changed, then persisted, then the manager is notified, then the screen is
     * switched. With a valid session the player goes straight back. Otherwise the connect screen
     * receives the original parent, so finishing it skips this screen.
     */
    private void chooseSpotify() {
        var config = SpotifyConfigManager.get();
        config.musicProvider = "SPOTIFY";
        config.setupVersion = 2;
        SpotifyConfigManager.save();
        MusicProviderManager.providerChanged();
        if (config.hasValidSession()) {
            this.field_22787.method_1507(this.parent);
        } else {
            this.field_22787.method_1507(new SpotifyConnectScreen(this.parent));
        }
    }

    /**
     * Every choice except the API one stores the same provider value, "WINDOWS". The choices
     * differ only by windowsProviderLabel, which takes the exact strings passed from init.
     */
    private void chooseWindows(String label) {
        var config = SpotifyConfigManager.get();
        config.musicProvider = "WINDOWS";
        config.windowsProviderLabel = label;
        config.setupVersion = 2;
        SpotifyConfigManager.save();
        MusicProviderManager.providerChanged();
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = field_22789 / 2;
        int top = Math.max(48, (field_22790 - 190) / 2);
        int leftX = centerX - CARD_WIDTH - COLUMN_GAP / 2;
        int rightX = centerX + COLUMN_GAP / 2;
        // The panel reaches 8 px past the cards on each side. Its bottom is 32 px below the fourth
        // row start, which covers the close button (offset 4, height 20, so it ends at +24).
        int panelLeft = leftX - 8;
        int panelRight = rightX + CARD_WIDTH + 8;
        int panelBottom = top + (CARD_HEIGHT + ROW_GAP) * 3 + 32;
        // A translucent fill comes first, then 1-px lines along the top, bottom, left and right
        // edges.
        graphics.method_25294(panelLeft, 12, panelRight, panelBottom, 0xCC101216);
        graphics.method_25294(panelLeft, 12, panelRight, 13, 0xFF1DB954);
        graphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF40444B);
        graphics.method_25294(panelLeft, 12, panelLeft + 1, panelBottom, 0xFF40444B);
        graphics.method_25294(panelRight - 1, 12, panelRight, panelBottom, 0xFF40444B);

        // Card backgrounds are drawn before super paints the buttons, so the buttons appear over
        // them. The title and subtitles come after, so they sit on top.
        renderCardBackground(graphics, leftX, top);
        renderCardBackground(graphics, rightX, top);
        renderCardBackground(graphics, leftX, top + CARD_HEIGHT + ROW_GAP);
        renderCardBackground(graphics, rightX, top + CARD_HEIGHT + ROW_GAP);
        renderCardBackground(graphics, centerX - CARD_WIDTH / 2, top + (CARD_HEIGHT + ROW_GAP) * 2);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_27534(this.field_22793, this.field_22785, centerX, 20, 0xFFFFFFFF);
        graphics.method_27534(this.field_22793, class_2561.method_43470("Choose where MusiMenu should read and control your music"), centerX, 33, 0xFFAAAAAA);
        renderCard(graphics, leftX, top, "Full controls + five-song queue");
        renderCard(graphics, rightX, top, "No API key or Premium required");
        renderCard(graphics, leftX, top + CARD_HEIGHT + ROW_GAP, "Desktop app or browser session");
        renderCard(graphics, rightX, top + CARD_HEIGHT + ROW_GAP, "Desktop app or browser session");
        renderCard(graphics, centerX - CARD_WIDTH / 2, top + (CARD_HEIGHT + ROW_GAP) * 2, "Any active Windows media session");
    }

    private void renderCard(class_332 graphics, int x, int y, String subtitle) {
        graphics.method_25300(this.field_22793, subtitle, x + CARD_WIDTH / 2, y + 30, 0xFF90959E);
    }

    private void renderCardBackground(class_332 graphics, int x, int y) {
        graphics.method_25294(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0x80272A30);
        graphics.method_25294(x, y, x + CARD_WIDTH, y + 1, 0xFF555A63);
    }

    /**
     * Closing the screen returns to the parent without touching the config, just like the close
     * button.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }
}
