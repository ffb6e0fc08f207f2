/*
 * Feeds JSON frames directly to LiveAudioAnalyzer.parseFrame and checks beat pulses per drum mode,
 * level, spectrum bands, activity, staleness and the error status. Setup runs TestGame.prepare
 * once before the tests and stops the server afterwards. stop() is called before each frame, so
 * pulses from earlier frames cannot carry over.
 */
package dev.cylelin.spotifycontrol.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylelin.spotifycontrol.TestGame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LiveAudioAnalyzerTest {
    @BeforeAll
    static void prepare() {
        TestGame.prepare();
    }

    @AfterAll
    static void stopStandIn() {
        TestGame.spotify.stop();
    }

    @Test
    void eachDrumModeFollowsOnlyItsOwnField() {
        // Fields and modes pair by index, so the "combined" field must drive only the "both" mode.
        String[] fields = {"kick", "clap", "bass", "all", "combined"};
        String[] modes = {"kick", "clap", "bass", "all", "both"};
        for (int field = 0; field < fields.length; field++) {
            LiveAudioAnalyzer.stop();
            LiveAudioAnalyzer.parseFrame("{\"" + fields[field] + "\":0.8}");
            for (int mode = 0; mode < modes.length; mode++) {
                float pulse = LiveAudioAnalyzer.beatPulse(modes[mode]);
                // The matching mode must show a pulse no larger than the 0.8 sent; every other
                // mode must stay at exactly 0.
                if (mode == field) assertTrue(pulse > 0.0f && pulse <= 0.8f, modes[mode] + " " + pulse);
                else assertEquals(0.0f, pulse, fields[field] + " leaked into " + modes[mode]);
            }
        }
        // The last frame set only "combined", so a positive value here shows that the no-argument
        // call reads the "both" mode.
        assertTrue(LiveAudioAnalyzer.beatPulse() > 0.0f, "default mode is both");

        // A bare beat stands in for the kick only when the frame has no drum fields.
        LiveAudioAnalyzer.stop();
        LiveAudioAnalyzer.parseFrame("{\"beat\":0.8}");
        assertTrue(LiveAudioAnalyzer.beatPulse("kick") > 0.0f);
        LiveAudioAnalyzer.stop();
        // Any drum field, even one equal to 0, stops "beat" from standing in for the kick.
        LiveAudioAnalyzer.parseFrame("{\"beat\":0.8,\"clap\":0}");
        assertEquals(0.0f, LiveAudioAnalyzer.beatPulse("kick"));
    }

    @Test
    void levelAndSpectrumLastOnlyWhileFramesAreFresh() throws InterruptedException {
        LiveAudioAnalyzer.stop();
        // The spectrum frame checks clamping: 2.5 becomes 1, null becomes 0, and band 16, past the
        // four sent, reads 0.
        LiveAudioAnalyzer.parseFrame("{\"active\":true,\"level\":0.6,\"kick\":0.9,\"spectrum\":[0.1,2.5,null,0.4]}");
        assertTrue(LiveAudioAnalyzer.active());
        assertEquals(0.6f, LiveAudioAnalyzer.level(), 1e-6f);
        assertEquals(0.1f, LiveAudioAnalyzer.spectrum(0), 1e-6f);
        assertEquals(1.0f, LiveAudioAnalyzer.spectrum(1), "bands are clamped to 1");
        assertEquals(0.0f, LiveAudioAnalyzer.spectrum(2));
        assertEquals(0.4f, LiveAudioAnalyzer.spectrum(3), 1e-6f);
        assertEquals(0.0f, LiveAudioAnalyzer.spectrum(16));

        // A pulse fades within a fresh stream; the whole frame goes stale after 750 ms.
        Thread.sleep(200L);
        // After 200 ms the kick pulse from the first frame has fully decayed, while this fresh
        // frame's level is read at once.
        LiveAudioAnalyzer.parseFrame("{\"active\":true,\"level\":0.5}");
        assertEquals(0.0f, LiveAudioAnalyzer.beatPulse("kick"));
        assertEquals(0.5f, LiveAudioAnalyzer.level(), 1e-6f);
        // 900 ms is longer than the 750 ms freshness window, so level, bands and activity all fall
        // back to their idle values.
        Thread.sleep(900L);
        assertEquals(0.0f, LiveAudioAnalyzer.level());
        assertEquals(0.0f, LiveAudioAnalyzer.spectrum(3));
        assertFalse(LiveAudioAnalyzer.active());

        LiveAudioAnalyzer.parseFrame("not json");
        // Input that is not JSON sets this exact status text.
        assertEquals("error - invalid analyzer data", LiveAudioAnalyzer.status());
    }
}
