/*
 * Edits the mod's appearance, lyrics and reactive-visual settings across three pages that share
 * one screen class. Each instance copies the settings from SpotifyConfigManager.get() into its own
 * fields, the widgets change only those fields, and save() copies them back and persists the
 * config. Moving to another page, or rebuilding the current one, constructs a fresh instance that
 * re-reads the config, so save() must run first or pending edits are lost. The slider inner
 * classes read and write the enclosing screen's fields directly, and close() saves before passing
 * the parent screen to method_1507.
 */
package dev.cylelin.spotifycontrol.client.config;

import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpotifyEffectsScreen extends class_437 {

    /**
     * Which section of the screen is currently displayed.
     */
    @Environment(EnvType.CLIENT)
    private enum Page {
        APPEARANCE, VISUALS, LYRICS
    }

    /**
     * Passed unchanged to every instance built by switchPage and rebuild, so closing any page
     * returns to the same screen.
     */
    private final class_437 parent;
    /**
     * Fixed for the life of an instance; showing another page means constructing a new screen.
     */
    private final Page page;

    // Appearance controls
    private class_342 accentField;
    /**
     * Both stay null unless the appearance page is built with the custom theme; save() then skips
     * them and the stored hex values are kept.
     */
    private class_342 backgroundField;

    // Appearance and lyrics settings being edited
    private boolean showLyrics;
    /**
     * Working copies of config values; none of them reach the config until save() runs.
     */
    private boolean transparentHud;
    private boolean transparentLyrics;
    private boolean showSource;
    private boolean songAnimation;
    private boolean highlightAnimation;
    /**
     * String settings are compared with equals, and any unrecognised value falls into the default
     * branch of its cycle switch.
     */
    private String lyricsAnimationStyle;
    private String artStyle;
    private String playerStyle;
    private String colorTheme;
    private String lyricsFont;
    private int hudOpacity;
    private int lyricsOpacity;
    private int nextLines;
    private int lyricsOffsetMs;
    private int discSpinSpeed;
    private boolean vinylDepth;
    private int vinylDepthStrength;
    private boolean marqueeTitles;
    // Reactive-visuals controls
    private boolean beatHud;
    private int beatStrength;
    private String hudPulseSource;
    private String drumPulseMode;
    private boolean artworkColors;
    private boolean biomeThemes;
    private String visualizerMode;

    /**
     * Always opens on the appearance page.
     */
    public SpotifyEffectsScreen(class_437 parent) {
        this(parent, Page.APPEARANCE);
    }

    private SpotifyEffectsScreen(class_437 parent, Page page) {
        super(class_2561.method_43470("MusiMenu Appearance & Lyrics"));
        this.parent = parent;
        this.page = page;

        // Read again on every construction, which is why switchPage and rebuild show whatever
        // save() last stored.
        SpotifyConfig c = SpotifyConfigManager.get();
        showLyrics = c.showLyrics;
        transparentHud = c.transparentHudBackground;
        transparentLyrics = c.transparentLyricsBackground;
        showSource = c.showPlaybackSource;
        songAnimation = c.songChangeAnimation;
        highlightAnimation = c.lyricsHighlightAnimation;
        lyricsAnimationStyle = c.lyricsAnimationStyle;
        artStyle = c.albumArtStyle;
        playerStyle = c.mediaPlayerStyle;
        colorTheme = c.colorTheme;
        lyricsFont = c.lyricsFont;
        hudOpacity = c.hudOpacityPercent;
        lyricsOpacity = c.lyricsOpacityPercent;
        nextLines = c.lyricsNextLineCount;
        // Clamped to the OffsetSlider range so its starting position stays within 0 to 1; a stored
        // 3500 becomes 2000, giving position 1.0.
        lyricsOffsetMs = Math.clamp(c.lyricsOffsetMs, -2000, 2000);
        // Clamped to the DiscSpeedSlider range; a stored 50 becomes 100, giving position 0.
        discSpinSpeed = Math.clamp(c.discSpinSpeedPercent, 100, 1200);
        vinylDepth = c.vinylDepthEffect;
        vinylDepthStrength = c.vinylDepthStrengthPercent;
        marqueeTitles = c.marqueeSongTitles;
        beatHud = c.beatReactiveHud;
        beatStrength = c.beatPulseStrengthPercent;
        hudPulseSource = c.hudPulseSource;
        drumPulseMode = c.drumPulseMode;
        artworkColors = c.dynamicArtworkColors;
        biomeThemes = c.biomeThemes;
        visualizerMode = c.visualizerMode;
    }

    @Override
    protected void method_25426() {
        // colLeft plus the 308-pixel full width spans center-154 to center+154. Half-width
        // controls are 150 wide at colLeft and at center+4, leaving an 8-pixel gap between them.
        int center = this.field_22789 / 2;
        int colLeft = center - 154;

        // Page navigation; the button for the current page is disabled.
        class_4185 appearance = this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Appearance"), b -> switchPage(Page.APPEARANCE))
                .method_46434(center - 154, 30, 98, 20).method_46431());
        appearance.field_22763 = page != Page.APPEARANCE;

        class_4185 visuals = this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Reactive Visuals"), b -> switchPage(Page.VISUALS))
                .method_46434(center - 50, 30, 100, 20).method_46431());
        visuals.field_22763 = page != Page.VISUALS;

        class_4185 lyrics = this.method_37063(class_4185
                .method_46430(class_2561.method_43470("Lyrics"), b -> switchPage(Page.LYRICS))
                .method_46434(center + 56, 30, 98, 20).method_46431());
        lyrics.field_22763 = page != Page.LYRICS;

        // All three pages share the navigation row at y 30, and page content starts at y 58.
        if (page == Page.APPEARANCE) {
            initAppearance(center, colLeft);
        } else if (page == Page.VISUALS) {
            initVisuals(center, colLeft);
        } else {
            initLyrics(center, colLeft);
        }
    }

    /**
     * Layout: the music-reactive visuals.
     */
    private void initVisuals(int center, int colLeft) {
        // Visual pulse main switch.
        this.method_37063(
                toggle(colLeft, 58, 150, "Reactive HUD (Beta)", () -> beatHud, v -> beatHud = v));

        // Artwork colors re-skin the player to the cover.
        this.method_37063(
                toggle(center + 4, 58, 150, "Artwork colors", () -> artworkColors,
                        v -> artworkColors = v));

        // Pulse intensity, visible on every player style.
        this.method_37063(new BeatStrengthSlider(colLeft, 82, 308));

        // Pulse source: drum hits or every lyric word. Switching rebuilds the page
        // so the drum mode button appears or disappears.
        this.method_37063(class_4185.method_46430(pulseSourceMessage(), b -> {
            // Any value other than "drums", including an unknown one, switches to "drums".
            hudPulseSource = "drums".equals(hudPulseSource) ? "lyrics" : "drums";
            // Saved before rebuild because the new instance reloads every field from the config.
            save();
            rebuild();
        }).method_46434(colLeft, 106, 308, 20).method_46431());
        // Tracks the next free row, moving down 24 pixels per control: a 20-pixel height plus a
        // 4-pixel gap.
        int nextY = 130;
        if ("drums".equals(hudPulseSource)) {
            this.method_37063(class_4185.method_46430(drumPulseMessage(), b -> {
                // Cycles both, kick, clap, bass, all and back to both; an unknown value also
                // restarts at both. Only the label is refreshed here, and the value is stored on
                // the next save().
                drumPulseMode = switch (drumPulseMode) {
                    case "both" -> "kick";
                    case "kick" -> "clap";
                    case "clap" -> "bass";
                    case "bass" -> "all";
                    default -> "both";
                };
                b.method_25355(drumPulseMessage());
            }).method_46434(colLeft, nextY, 308, 20).method_46431());
            nextY += 24;
        }

        this.method_37063(toggle(colLeft, nextY, 308, "Biome-reactive theme", () -> biomeThemes,
                v -> biomeThemes = v));
        nextY += 24;

        // When to show the instrumental audio-response visualizer.
        this.method_37063(class_4185.method_46430(visualizerMessage(), b -> {
            // Cycles off, instrumental, always and back to off; any other value goes to off.
            visualizerMode = switch (visualizerMode) {
                case "off" -> "instrumental";
                case "instrumental" -> "always";
                default -> "off";
            };
            b.method_25355(visualizerMessage());
        }).method_46434(colLeft, nextY, 308, 20).method_46431());

        // Placed 34 pixels below the last row, which leaves a wider gap before Done than between
        // the other rows.
        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Done"), b -> close())
                        .method_46434(center - 75, nextY + 34, 150, 20).method_46431());
    }

    private void initAppearance(int center, int colLeft) {
        // Color theme
        this.method_37063(
                class_4185.method_46430(themeMessage(), b -> {
                    // Cycles custom, platform, rgb and back to custom. A null colorTheme would
                    // make this String switch throw a NullPointerException. The rebuild adds or
                    // removes the hex fields and the hint text.
                    colorTheme = switch (colorTheme) {
                        case "custom" -> "platform";
                        case "platform" -> "rgb";
                        default -> "custom";
                    };
                    save();
                    rebuild();
                }).method_46434(colLeft, 58, 308, 20).method_46431());

        // Hex inputs (only meaningful for the custom theme)
        int rowY = 88;
        // The hex fields are seeded from the config itself because this screen keeps no working
        // copy of the hex strings.
        if ("custom".equals(colorTheme)) {
            SpotifyConfig config = SpotifyConfigManager.get();
            accentField = createHex(colLeft, rowY, config.guiAccentHex, "Accent color");
            backgroundField = createHex(center + 4, rowY, config.guiBackgroundHex, "Background color");
            // Moves 28 rather than 24 pixels, leaving extra space below the input row.
            rowY += 28;
        }

        // Media player style and its disc controls.
        this.method_37063(
                class_4185.method_46430(styleMessage(), b -> {
                    // Cycles classic, rounded, disc, classic_disc and back to classic. The rebuild
                    // shows or hides the disc-only controls.
                    playerStyle = switch (playerStyle) {
                        case "classic" -> "rounded";
                        case "rounded" -> "disc";
                        case "disc" -> "classic_disc";
                        default -> "classic";
                    };
                    save();
                    rebuild();
                }).method_46434(colLeft, rowY, 308, 20).method_46431());
        rowY += 24;
        // Only the two disc styles get the spin-speed slider, the vinyl depth toggle and the
        // narrower title toggle.
        boolean jukeboxStyle = "disc".equals(playerStyle) || "classic_disc".equals(playerStyle);
        if (jukeboxStyle) {
            this.method_37063(new DiscSpeedSlider(colLeft, rowY, 308));
            rowY += 24;
            // This toggle saves and rebuilds so the strength slider appears or disappears. The
            // title toggle beside it only updates its field.
            this.method_37063(toggle(colLeft, rowY, 150, "Vinyl depth", () -> vinylDepth,
                    v -> { vinylDepth = v; save(); rebuild(); }));
            this.method_37063(toggle(center + 4, rowY, 150, "Title/artist scroll", () -> marqueeTitles,
                    v -> marqueeTitles = v));
            rowY += 24;
            // vinylDepth holds the value loaded by the constructor, which is current because the
            // toggle above saves before it rebuilds.
            if (vinylDepth) {
                this.method_37063(new VinylDepthSlider(colLeft, rowY, 308));
                rowY += 24;
            }
        } else {
            this.method_37063(toggle(colLeft, rowY, 308, "Marquee title and artist",
                    () -> marqueeTitles, v -> marqueeTitles = v));
            rowY += 24;
        }

        // Art frame · shows source · per-song bounce
        this.method_37063(
                class_4185.method_46430(artMessage(), b -> {
                    // Any value other than "framed" switches to "framed".
                    artStyle = "framed".equals(artStyle) ? "square" : "framed";
                    b.method_25355(artMessage());
                }).method_46434(colLeft, rowY, 98, 20).method_46431());
        // Three-column row: widths 98, 100 and 98 at center-154, center-50 and center+56 end
        // exactly at center+154.
        this.method_37063(toggle(center - 50, rowY, 100, "Source", () -> showSource, v -> showSource = v));
        this.method_37063(
                toggle(center + 56, rowY, 98, "Song anim.", () -> songAnimation, v -> songAnimation = v));
        rowY += 24;

        // Two toggle columns
        this.method_37063(
                toggle(colLeft, rowY, 150, "HUD transparent", () -> transparentHud, v -> transparentHud = v));
        this.method_37063(toggle(center + 4, rowY, 150, "Lyrics transparent", () -> transparentLyrics,
                v -> transparentLyrics = v));
        rowY += 24;

        // Opacity sliders
        this.method_37063(new PercentSlider(colLeft, rowY, 308, true));
        // true selects HUD opacity and false selects lyrics opacity. The second slider sits one
        // row below the first, and Done goes 54 pixels below rowY.
        this.method_37063(new PercentSlider(colLeft, rowY + 24, 308, false));

        this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Done"), b -> close())
                        .method_46434(center - 75, rowY + 54, 150, 20).method_46431());
    }

    private void initLyrics(int center, int colLeft) {
        // The lyrics page has no conditional rows, so it uses fixed y positions and needs no
        // rebuild.
        this.method_37063(toggle(colLeft, 58, 150, "Synchronized lyrics", () -> showLyrics, v -> showLyrics = v));
        this.method_37063(class_4185.method_46430(fontMessage(), b -> {
            lyricsFont = "default".equals(lyricsFont) ? "uniform" : "default";
            b.method_25355(fontMessage());
        }).method_46434(center + 4, 58, 150, 20).method_46431());

        this.method_37063(class_4185.method_46430(linesMessage(), b -> {
            // Cycles 0, 1, 2, 3 and back to 0. An out-of-range stored value such as 5 becomes 6 %
            // 4 = 2 on the first click.
            nextLines = (nextLines + 1) % 4;
            b.method_25355(linesMessage());
        }).method_46434(colLeft, 82, 150, 20).method_46431());
        this.method_37063(class_4185.method_46430(lyricsAnimationMessage(), b -> {
            // Any value other than "classic" switches to "classic"; "classic" switches to
            // "hop_up".
            lyricsAnimationStyle = "classic".equals(lyricsAnimationStyle) ? "hop_up" : "classic";
            b.method_25355(lyricsAnimationMessage());
        }).method_46434(center + 4, 82, 150, 20).method_46431());
        this.method_37063(new OffsetSlider(colLeft, 106, 308));
        this.method_37063(toggle(colLeft, 130, 308, "Lyrics transparent", () -> transparentLyrics,
                v -> transparentLyrics = v));
        // Edits the same lyricsOpacity field as the second opacity slider on the appearance page.
        this.method_37063(new PercentSlider(colLeft, 154, 308, false));
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> close())
                .method_46434(center - 75, 188, 150, 20).method_46431());
    }

    /**
     * Persist the current values, then open the target page. The parent is kept
     * the same so closing any page still returns to it.
     */
    private void switchPage(Page target) {
        save();
        this.field_22787.method_1507(new SpotifyEffectsScreen(parent, target));
    }

    /** Reopen this page so conditional controls appear or disappear. */
    private void rebuild() {
        // Does not save by itself, so every caller runs save() first.
        this.field_22787.method_1507(new SpotifyEffectsScreen(parent, page));
    }

    private class_342 createHex(int x, int y, String value, String label) {
        class_342 box = new class_342(this.field_22793, x, y, 150, 20, class_2561.method_43470(label));
        box.method_1880(7); // a '#' plus up to six hex digits
        // Partial entries such as "#12" pass this filter while typing; normalizeHex rejects them
        // when saving.
        box.method_1890(text -> text.matches("#?[0-9a-fA-F]{0,6}"));
        box.method_1852(value);
        return this.method_37063(box);
    }

    /**
     * The label is rebuilt from getter.get() after the setter runs, so it always shows the value
     * that was just stored.
     */
    private class_4185 toggle(int x, int y, int width, String label, BoolGetter getter, BoolSetter setter) {
        return class_4185.method_46430(class_2561.method_43470(label + ": " + onOff(getter.get())), b -> {
            setter.set(!getter.get());
            b.method_25355(class_2561.method_43470(label + ": " + onOff(getter.get())));
        }).method_46434(x, y, width, 20).method_46431();
    }

    /**
     * Unrecognised values are labelled as custom, which matches where the theme cycle sends them
     * next.
     */
    private class_2561 themeMessage() {
        String label = switch (colorTheme) {
            case "platform" -> "Platform reactive";
            case "rgb" -> "Animated RGB";
            default -> "Custom hex colors";
        };
        return class_2561.method_43470("Color theme: " + label);
    }

    private class_2561 artMessage() {
        return class_2561.method_43470("Art: " + ("framed".equals(artStyle) ? "Framed" : "Square"));
    }

    private class_2561 linesMessage() {
        return class_2561.method_43470("Upcoming lines: " + nextLines);
    }

    private class_2561 fontMessage() {
        return class_2561.method_43470("Font: " + ("uniform".equals(lyricsFont) ? "Uniform" : "Default"));
    }

    private class_2561 lyricsAnimationMessage() {
        return class_2561.method_43470("Animation: " + ("hop_up".equals(lyricsAnimationStyle) ? "Hop Up" : "Classic"));
    }

    private class_2561 styleMessage() {
        String label = switch (playerStyle) {
            case "rounded" -> "Rounded";
            case "disc" -> "Spinning Disc";
            case "classic_disc" -> "Compact Disc";
            default -> "Classic";
        };
        return class_2561.method_43470("Media player: " + label);
    }

    private class_2561 visualizerMessage() {
        String label = switch (visualizerMode) {
            case "instrumental" -> "When lyrics are unavailable";
            case "always" -> "Always, with lyrics moved up";
            default -> "Off";
        };
        return class_2561.method_43470("Instrumental visualizer: " + label);
    }

    private class_2561 pulseSourceMessage() {
        return class_2561.method_43470("HUD pulse source: "
                + ("lyrics".equals(hudPulseSource) ? "Every lyric word" : "Drum hits"));
    }

    private class_2561 drumPulseMessage() {
        String label = switch (drumPulseMode) {
            case "kick" -> "Kick only";
            case "clap" -> "Clap only";
            case "bass" -> "Bass only";
            case "all" -> "Kick + clap + bass";
            default -> "Kick + clap";
        };
        return class_2561.method_43470("Drum hits: " + label);
    }

    private void save() {
        SpotifyConfig c = SpotifyConfigManager.get();
        // Incomplete or invalid text leaves the stored hex unchanged, because normalizeHex returns
        // the current value as its fallback.
        if (accentField != null)
            c.guiAccentHex = normalizeHex(accentField.method_1882(), c.guiAccentHex);
        if (backgroundField != null)
            c.guiBackgroundHex = normalizeHex(backgroundField.method_1882(), c.guiBackgroundHex);
        c.colorTheme = colorTheme;
        c.showLyrics = showLyrics;
        c.transparentHudBackground = transparentHud;
        c.transparentLyricsBackground = transparentLyrics;
        c.showPlaybackSource = showSource;
        c.songChangeAnimation = songAnimation;
        c.lyricsHighlightAnimation = highlightAnimation;
        c.lyricsAnimationStyle = lyricsAnimationStyle;
        c.albumArtStyle = artStyle;
        c.mediaPlayerStyle = playerStyle;
        c.discSpinSpeedPercent = discSpinSpeed;
        c.vinylDepthEffect = vinylDepth;
        c.vinylDepthStrengthPercent = vinylDepthStrength;
        c.marqueeSongTitles = marqueeTitles;
        c.beatReactiveHud = beatHud;
        c.beatPulseStrengthPercent = beatStrength;
        c.hudPulseSource = hudPulseSource;
        c.drumPulseMode = drumPulseMode;
        c.dynamicArtworkColors = artworkColors;
        c.biomeThemes = biomeThemes;
        c.visualizerMode = visualizerMode;
        c.lyricsFont = lyricsFont;
        c.hudOpacityPercent = hudOpacity;
        c.lyricsOpacityPercent = lyricsOpacity;
        c.lyricsNextLineCount = nextLines;
        c.lyricsOffsetMs = lyricsOffsetMs;
        // Every field is copied back before this single persist call, including values that no
        // control on the current page edits.
        SpotifyConfigManager.save();
    }

    private void close() {
        save();
        // Saved first, so leaving through Done and leaving through method_25419 both persist the
        // edits.
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() {
        // Routed through close() so this exit saves as well.
        close();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The base call runs first, so the title and labels drawn afterwards appear on top of it.
        super.method_25394(graphics, mouseX, mouseY, delta);
        int center = this.field_22789 / 2;
        graphics.method_27534(this.field_22793, this.field_22785, center, 14, 0xFFFFFFFF);
        if (page == Page.APPEARANCE) {
            // The labels sit at y 78, ten pixels above the hex inputs at y 88.
            if ("custom".equals(colorTheme)) {
                // Hex labels sit above the appearance-page input row.
                graphics.method_51433(this.field_22793, "Accent hex", center - 154, 78, 0xFFAAAAAA, false);
                graphics.method_51433(this.field_22793, "Background hex", center + 4, 78, 0xFFAAAAAA, false);
            } else {
                // In non-custom themes the hint is centred at y 80, between the theme button
                // ending at y 78 and the media player row at y 88.
                String hint = "platform".equals(colorTheme)
                        ? "Colors follow Spotify, YouTube Music, or SoundCloud."
                        : "Colors smoothly cycle through the RGB spectrum.";
                graphics.method_25300(this.field_22793, hint, center, 80, 0xFF999999);
            }
        }
    }

    /** Accept 6 hex digits with or without '#'; fall back when invalid. */
    private static String normalizeHex(String value, String fallback) {
        // A null value becomes an empty string, which then becomes "#" and falls back.
        String normalized = value == null ? "" : value.trim();
        if (!normalized.startsWith("#")) {
            normalized = "#" + normalized;
        }
        // Example: "  ff8800" is trimmed to "ff8800", prefixed to "#ff8800" and returned as
        // "#FF8800". A short entry such as "#abc" fails the six-digit match and returns the
        // fallback.
        return normalized.matches("#[0-9a-fA-F]{6}") ? normalized.toUpperCase() : fallback;
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BoolGetter {
        boolean get();
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface BoolSetter {
        void set(boolean value);
    }

    @Environment(EnvType.CLIENT)
    private final class PercentSlider extends class_357 {
        /**
         * true edits hudOpacity; false edits lyricsOpacity.
         */
        private final boolean hud;

        private PercentSlider(int x, int y, int width, boolean hud) {
            // The starting position is the percentage divided by 100, so 75 gives 0.75.
            super(x, y, width, 20, class_2561.method_43473(),
                    ((hud ? SpotifyEffectsScreen.this.hudOpacity : SpotifyEffectsScreen.this.lyricsOpacity)) / 100.0D);
            this.hud = hud;
            // Called straight away because the base constructor receives an empty message.
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470((hud ? "HUD" : "Lyrics") + " opacity: "
                    + (hud ? SpotifyEffectsScreen.this.hudOpacity : SpotifyEffectsScreen.this.lyricsOpacity) + "%"));
        }

        @Override
        protected void method_25344() {
            if (hud) {
                // field_22753 holds the position from 0 to 1; 0.333 becomes round(33.3) = 33.
                SpotifyEffectsScreen.this.hudOpacity = (int) Math.round(this.field_22753 * 100.0D);
            } else {
                SpotifyEffectsScreen.this.lyricsOpacity = (int) Math.round(this.field_22753 * 100.0D);
            }
            method_25346();
        }
    }

    /**
     * Shifts lyrics earlier/later against the playback position, in 50 ms steps.
     */
    @Environment(EnvType.CLIENT)
    private final class OffsetSlider extends class_357 {
        private OffsetSlider(int x, int y, int width) {
            // Maps -2000 to 2000 ms onto 0 to 1; an offset of -500 gives 1500 / 4000 = 0.375.
            super(x, y, width, 20, class_2561.method_43473(),
                    (SpotifyEffectsScreen.this.lyricsOffsetMs + 2000) / 4000.0D);
            method_25346();
        }

        @Override
        protected void method_25346() {
            // A plus sign is added only for positive values; zero shows as "0 ms".
            method_25355(class_2561.method_43470("Lyrics timing: "
                    + (SpotifyEffectsScreen.this.lyricsOffsetMs > 0 ? "+" : "") + SpotifyEffectsScreen.this.lyricsOffsetMs
                    + " ms"));
        }

        @Override
        protected void method_25344() {
            // Rounded to the nearest 50 ms: position 0.612 gives 448, then 448 / 50 = 8.96, which
            // rounds to 9, for 450.
            SpotifyEffectsScreen.this.lyricsOffsetMs =
                    (int) Math.round((this.field_22753 * 4000.0D - 2000.0D) / 50.0D) * 50;
            method_25346();
        }
    }

    /** Media-player disc RPM from 1.00x to 12.00x in 0.25x steps. */
    @Environment(EnvType.CLIENT)
    private final class DiscSpeedSlider extends class_357 {
        private DiscSpeedSlider(int x, int y, int width) {
            // Maps 100 to 1200 percent onto 0 to 1; a speed of 650 gives 550 / 1100 = 0.5.
            super(x, y, width, 20, class_2561.method_43473(), (SpotifyEffectsScreen.this.discSpinSpeed - 100) / 1100.0D);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(String.format("Disc spin speed: %.2fx",
                    SpotifyEffectsScreen.this.discSpinSpeed / 100.0D)));
        }

        @Override
        protected void method_25344() {
            // Rounded to a 25 percent step: position 0.51 gives 661, then 661 / 25 = 26.44, which
            // rounds to 26, for 650. The clamp keeps the result between 100 and 1200.
            SpotifyEffectsScreen.this.discSpinSpeed = Math.clamp(
                    (int) Math.round((100.0D + this.field_22753 * 1100.0D) / 25.0D) * 25, 100, 1200);
            method_25346();
        }
    }

    /** Strength of the audio-reactive HUD pulse, 0–150 percent. */
    @Environment(EnvType.CLIENT)
    private final class BeatStrengthSlider extends class_357 {
        private BeatStrengthSlider(int x, int y, int width) {
            // The starting position is the strength divided by 150, so 60 gives 0.4.
            super(x, y, width, 20, class_2561.method_43473(), SpotifyEffectsScreen.this.beatStrength / 150.0D);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470("Visual pulse strength: " + SpotifyEffectsScreen.this.beatStrength + "%"));
        }

        @Override
        protected void method_25344() {
            // Position 0.4 gives round(60.0) = 60 percent. A full slider gives 150.
            SpotifyEffectsScreen.this.beatStrength = (int) Math.round(this.field_22753 * 150.0D);
            method_25346();
        }
    }

    /** Strength of the vinyl depth effect, 0–100 percent. */
    @Environment(EnvType.CLIENT)
    private final class VinylDepthSlider extends class_357 {
        private VinylDepthSlider(int x, int y, int width) {
            // The starting position is the strength divided by 100.
            super(x, y, width, 20, class_2561.method_43473(), SpotifyEffectsScreen.this.vinylDepthStrength / 100.0D);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470("Vinyl depth strength: "
                    + SpotifyEffectsScreen.this.vinylDepthStrength + "%"));
        }

        @Override
        protected void method_25344() {
            // Position 0.255 gives round(25.5) = 26 percent.
            SpotifyEffectsScreen.this.vinylDepthStrength = (int) Math.round(this.field_22753 * 100.0D);
            method_25346();
        }
    }
}
