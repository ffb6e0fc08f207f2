// Stand-in for Minecraft's JukeboxManager (intermediary class_9794), for running MusiMenu outside the game:
// whether a jukebox is playing a disc.
package net.minecraft;

public final class class_9794 {
    private boolean playing;

    /** isPlaying */
    public boolean method_60754() {
        return playing;
    }

    /** The game starts or stops the disc. */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
