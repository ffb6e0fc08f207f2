/*
 * Holds every user setting as a public mutable field with its default, and one shared instance
 * lives in SpotifyConfigManager, where other code reads and changes the fields directly. Gson
 * builds the object through the implicit no-argument constructor, so any key absent from the JSON
 * keeps its initial value here. The reactive-audio fields can be copied into an EnvironmentValues
 * record with environmentValues and written back with apply; that record is what ReactivePreset
 * and WorldProfile hold. Colour settings stay hex strings and become packed RGB ints only through
 * accentRgb and backgroundRgb.
 */
package dev.cylelin.spotifycontrol.config;

import java.util.ArrayList;
import java.util.List;

/** MusiMenu's saved settings, written to and read from JSON by {@link SpotifyConfigManager}. */
public final class SpotifyConfig {
    // Provider and setup
    public String musicProvider = "UNSET";
    public String windowsProviderLabel = "Windows Media";
    public int setupVersion = 0;

    // Spotify account
    public String clientId = "";
    /**
     * Both tokens are set by SpotifyAuthManager.storeTokens and emptied by
     * SpotifyConfigManager.clearSession, and an empty string means no token.
     */
    public String accessToken = "";
    public String refreshToken = "";
    /**
     * Epoch milliseconds at which the access token expires: storeTokens sets it to now plus
     * expires_in times 1000, and 0 means no expiry is known.
     */
    public long tokenExpiresAtMs = 0L;

    // HUD and placement (-1 = automatic)
    public boolean showMiniPlayer = true;
    public boolean showHudKeybindHelp = true;
    public int hudAnchorX = -1;
    public int hudAnchorY = 8;
    public String lyricsPositionMode = "auto";
    public int lyricsAnchorX = -1;
    public int lyricsAnchorY = -1;

    // Appearance
    public String colorTheme = "custom";
    public String guiAccentHex = "#1DB954";
    public String guiBackgroundHex = "#121212";
    public String mediaPlayerStyle = "classic";
    public String albumArtStyle = "square";
    public int discSpinSpeedPercent = 400;
    public boolean vinylDepthEffect = true;
    public int vinylDepthStrengthPercent = 50;
    public boolean marqueeSongTitles = true;
    public boolean showPlaybackSource = true;
    public boolean songChangeAnimation = true;
    public boolean transparentHudBackground = false;
    public boolean transparentLyricsBackground = false;
    public int hudOpacityPercent = 80;
    public int lyricsOpacityPercent = 60;

    // Reactive visuals
    public boolean beatReactiveHud = false;
    public int beatPulseStrengthPercent = 100;
    public String hudPulseSource = "drums";
    public String drumPulseMode = "both";
    public boolean dynamicArtworkColors = false;
    public boolean biomeThemes = false;
    public String visualizerMode = "off";

    // Lyrics
    public boolean showLyrics = true;
    public String lyricsFont = "default";
    public String lyricsAnimationStyle = "classic";
    public boolean lyricsHighlightAnimation = true;
    public int lyricsNextLineCount = 1;
    public int lyricsOffsetMs = 0;
    public boolean showLyricsSourceStatus = false;

    // Reactive audio
    public boolean environmentalAudio = false;
    public int environmentFadeSeconds = 3;
    public int spotifyVolumePercent = 80;
    public int caveVolumePercent = 55;
    public int underwaterVolumePercent = 35;
    public int rainVolumePercent = 65;
    public int nightVolumePercent = 60;
    public int netherVolumePercent = 70;
    public int endVolumePercent = 60;
    public int combatVolumePercent = 100;
    public int lowHealthVolumePercent = 40;
    public int sprintingVolumePercent = 90;
    public int sleepingVolumePercent = 30;
    public int bossVolumePercent = 100;
    public int specialBiomeVolumePercent = 70;
    public int jukeboxVolumePercent = 15;
    public boolean reactiveCombat = true;
    public boolean reactiveLowHealth = true;
    public boolean reactiveSprinting = true;
    public boolean reactiveSleeping = true;
    public boolean reactiveBosses = true;
    public boolean reactiveSpecialBiomes = true;
    public boolean reactiveJukebox = true;
    public boolean showReactiveAudioStatusMessages = true;
    /**
     * Both lists start empty, and an entry's values go back into the fields above through apply.
     */
    public List<ReactivePreset> reactivePresets = new ArrayList<>();
    public List<WorldProfile> worldProfiles = new ArrayList<>();

    // Automation
    public boolean autoPauseWhenGamePaused = false;
    public boolean autoPauseWhenUnfocused = false;
    public boolean autoPauseOnDeath = false;

    // Features and privacy
    public boolean listeningStatistics = true;
    public boolean multiplayerPresence = false;
    public boolean privacyMode = false;
    public boolean lanRemoteEnabled = false;
    public int lanRemotePort = 8765;

    /**
     * Only the client ID is checked, since PKCE sign-in in SpotifyAuthManager needs no secret.
     * Null, empty and whitespace-only IDs all count as missing, and null is possible when the JSON
     * holds an explicit null.
     */
    public boolean hasCredentials() {
        return clientId != null && !clientId.isBlank();
    }

    /**
     * Either token is enough, because refreshAccessTokenIfNeeded can get a new access token from
     * the refresh token alone. tokenExpiresAtMs is not consulted, so an expired access token with
     * no refresh token still counts here.
     */
    public boolean hasValidSession() {
        return (accessToken != null && !accessToken.isBlank()) || (refreshToken != null && !refreshToken.isBlank());
    }

    /**
     * The fallback equals the field's default, so a malformed value such as "#1DB9" gives the
     * default accent rather than failing.
     */
    public int accentRgb() {
        return parseRgb(guiAccentHex, 0x1DB954);
    }

    public int backgroundRgb() {
        return parseRgb(guiBackgroundHex, 0x121212);
    }

    /**
     * The arguments are positional and must follow the record's component order; two int
     * percentages swapped here would still compile and silently trade values.
     */
    public EnvironmentValues environmentValues() {
        return new EnvironmentValues(environmentalAudio, environmentFadeSeconds, spotifyVolumePercent,
                caveVolumePercent, underwaterVolumePercent, rainVolumePercent, nightVolumePercent,
                netherVolumePercent, endVolumePercent, combatVolumePercent, lowHealthVolumePercent,
                sprintingVolumePercent, sleepingVolumePercent, bossVolumePercent, specialBiomeVolumePercent,
                jukeboxVolumePercent, reactiveCombat, reactiveLowHealth, reactiveSprinting, reactiveSleeping,
                reactiveBosses, reactiveSpecialBiomes, reactiveJukebox);
    }

    /**
     * Overwrites every reactive-audio field and is the inverse of environmentValues. It does not
     * save, so persisting the change needs a separate SpotifyConfigManager.save.
     */
    public void apply(EnvironmentValues values) {
        environmentalAudio = values.environmentalAudio();
        environmentFadeSeconds = values.environmentFadeSeconds();
        spotifyVolumePercent = values.spotifyVolumePercent();
        caveVolumePercent = values.caveVolumePercent();
        underwaterVolumePercent = values.underwaterVolumePercent();
        rainVolumePercent = values.rainVolumePercent();
        nightVolumePercent = values.nightVolumePercent();
        netherVolumePercent = values.netherVolumePercent();
        endVolumePercent = values.endVolumePercent();
        combatVolumePercent = values.combatVolumePercent();
        lowHealthVolumePercent = values.lowHealthVolumePercent();
        sprintingVolumePercent = values.sprintingVolumePercent();
        sleepingVolumePercent = values.sleepingVolumePercent();
        bossVolumePercent = values.bossVolumePercent();
        specialBiomeVolumePercent = values.specialBiomeVolumePercent();
        jukeboxVolumePercent = values.jukeboxVolumePercent();
        reactiveCombat = values.reactiveCombat();
        reactiveLowHealth = values.reactiveLowHealth();
        reactiveSprinting = values.reactiveSprinting();
        reactiveSleeping = values.reactiveSleeping();
        reactiveBosses = values.reactiveBosses();
        reactiveSpecialBiomes = values.reactiveSpecialBiomes();
        reactiveJukebox = values.reactiveJukebox();
    }

    /** Parses "#RRGGBB" (the '#' optional) to 0xRRGGBB. */
    private static int parseRgb(String hex, int fallback) {
        // A null hex becomes an empty string, which fails the pattern and yields the fallback;
        // trim lets " #FF8800 " through.
        String digits = hex == null ? "" : hex.trim();
        // Only one leading '#' is removed, so "##FF8800" keeps a '#' and falls back.
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        // Exactly six hex digits are required, so parseInt cannot overflow or throw. For example,
        // "#ff8800" gives 0xFF8800, while "#FFF" or "FF880011" gives the fallback.
        return digits.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(digits, 16) : fallback;
    }

    /** The reactive-audio settings a preset or world profile saves and restores. */
    public record EnvironmentValues(
            boolean environmentalAudio,
            int environmentFadeSeconds,
            int spotifyVolumePercent,
            int caveVolumePercent,
            int underwaterVolumePercent,
            int rainVolumePercent,
            int nightVolumePercent,
            int netherVolumePercent,
            int endVolumePercent,
            int combatVolumePercent,
            int lowHealthVolumePercent,
            int sprintingVolumePercent,
            int sleepingVolumePercent,
            int bossVolumePercent,
            int specialBiomeVolumePercent,
            int jukeboxVolumePercent,
            boolean reactiveCombat,
            boolean reactiveLowHealth,
            boolean reactiveSprinting,
            boolean reactiveSleeping,
            boolean reactiveBosses,
            boolean reactiveSpecialBiomes,
            boolean reactiveJukebox) {
    }

    /**
     * A named snapshot, and nothing here checks names for uniqueness, so duplicates can coexist in
     * reactivePresets.
     */
    public record ReactivePreset(String name, EnvironmentValues values) {
    }

    public record WorldProfile(String worldKey, String displayName, EnvironmentValues values) {
    }
}
