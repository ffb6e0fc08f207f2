// Stand-in for Minecraft's MinecraftClient (intermediary class_310), for running MusiMenu outside the game.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class class_310 implements Executor {
    private static class_310 instance;

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** currentScreen */
    public class_437 field_1755;
    /** options */
    public final class_315 field_1690 = new class_315();
    /** inGameHud */
    public final class_329 field_1705 = new class_329();
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** keyboard */
    public final class_309 field_1774 = new class_309();

    // What the game sets as it runs: the window's focus, the world's server, the server-list entry of a
    // multiplayer server, and the connection while in a world.
    public boolean windowFocused = true;
    public class_1132 server;
    public class_642 serverEntry;
    public class_634 networkHandler;
    /** The screen shown when no screen is set outside a world (the title screen); null for none. */
    public Supplier<class_437> titleScreen;

    private final class_1041 window = new class_1041(1280, 720, 3);
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** getInstance */
    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    /** Queues the task for the client thread, which runs it at its next runTasks(). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks (the client thread does this every frame). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** setScreen: opens the screen (sized to the window, its widgets laid out anew), or closes the current one */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null && titleScreen != null) {
            screen = titleScreen.get();
        }
        field_1755 = screen;
        if (screen != null) {
            class_304.unpressAll();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** isPaused: a singleplayer game is paused while a pausing screen is open */
    public boolean method_1493() {
        return server != null && field_1755 != null && field_1755.method_25421();
    }

    /** isWindowFocused */
    public boolean method_1569() {
        return windowFocused;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getServer: the integrated server of a singleplayer world, else null */
    public class_1132 method_1576() {
        return server;
    }

    /** getCurrentServerEntry: the multiplayer server played on, else null */
    public class_642 method_1558() {
        return serverEntry;
    }

    /** getNetworkHandler: null outside a world */
    public class_634 method_1562() {
        return networkHandler;
    }
}
