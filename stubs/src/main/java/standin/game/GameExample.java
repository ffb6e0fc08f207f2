// Stands in for starting the game with MusiMenu installed: starts the stand-in game and takes the player's commands from
// standard input, one a line, printing each and what it printed; quits at `quit` or at the end of input.
package standin.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class GameExample {
    private GameExample() {
    }

    public static void main(String[] args) throws IOException {
        Game game = Game.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.isRunning() && (line = input.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            System.out.println(game.run(line));
        }
        game.stop();
        // the mod's own threads must not keep the game alive after it quit
        System.exit(0);
    }
}
