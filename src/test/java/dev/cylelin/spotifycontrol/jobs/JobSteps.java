package dev.cylelin.spotifycontrol.jobs;

import standin.game.Game;

/** Runs a job test's steps in the game. */
final class JobSteps {
    /**
     * Holds only static helpers; never instantiated.
     */
    private JobSteps() {
    }

    /** Runs the commands in order, failing at the first the game can't do (no such button, no screen...). */
    static void run(Game game, String... commands) {
        for (String command : commands) {
            String output = game.run(command);
            // The game reports a step it can't do as output starting with "error", not by
            // throwing.
            if (output.startsWith("error")) {
                throw new AssertionError(command + ": " + output);
            }
        }
    }
}
