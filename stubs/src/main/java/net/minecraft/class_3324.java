// Stand-in for Minecraft's PlayerManager (intermediary class_3324), for running MusiMenu outside the game:
// the players on a server.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    /** A player joins the server. */
    public void add(class_3222 player) {
        players.add(player);
    }

    /** A player leaves the server. */
    public void remove(class_3222 player) {
        players.remove(player);
    }
}
