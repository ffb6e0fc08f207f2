// Stands in for the game's own part in running MusiMenu: the Minecraft client as a player runs it. It loads the mods as
// Fabric Loader does, runs the client loop (20 ticks a second on one client thread), and takes commands as the player's
// keyboard, mouse and world, printing what is on screen. The mod's state is static, so one Game runs in a JVM.
package standin.game;

import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2619;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_4185;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

/**
 * Runs the caller's commands on the client thread ahead of each tick and answers each once the
 * next frame is drawn, so the answer reflects what the command changed on screen. Each pass of the
 * loop runs exactly one tick and then draws exactly one frame, where the game draws frames apart
 * from its ticks, as often as its frame-rate limit allows. The worlds, the servers and the other
 * players' clients all live in this process, so what would travel over a connection in the game
 * arrives here as direct method calls.
 */
public final class Game {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String PLAYER_NAME = "Player";
    private static final class_9779 TICK_COUNTER = new class_9779() {
    };
    // GLFW key codes (org.lwjgl.glfw.GLFW.GLFW_KEY_*)
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_F1 = 290;
    // The jukebox `jukebox on` places, two blocks east of the player.
    private static final class_2338 JUKEBOX_OFFSET = new class_2338(2, 0, 0);

    private final class_310 client = class_310.method_1551();
    private final Queue<Runnable> commands = new ConcurrentLinkedQueue<>();
    private final List<Runnable> afterFrame = new ArrayList<>();
    private final Map<String, OtherPlayer> others = new LinkedHashMap<>();
    private volatile boolean running = true;
    private Thread thread;
    private class_332 lastFrame = new class_332();
    private int hudDrawn;
    private int mouseX;
    private int mouseY;
    private long ticks;
    private MinecraftServer server;
    private class_2338 jukeboxPos;

    private Game() {
    }

    /** Starts the game: launches the mods, opens the title screen and runs the client loop on its own thread. */
    public static Game start() {
        Game game = new Game();
        CompletableFuture<Void> launched = new CompletableFuture<>();
        game.thread = new Thread(() -> game.loop(launched), "Render thread");
        game.thread.setDaemon(true);
        game.thread.start();
        launched.join();
        return game;
    }

    /**
     * Runs one command on the client thread between ticks and returns what it printed; `wait` sleeps here while the
     * game runs on.
     */
    public String run(String commandLine) {
        String line = commandLine.strip();
        if (line.split("\\s+")[0].equalsIgnoreCase("wait")) {
            try {
                long millis = Long.parseLong(line.substring(4).strip());
                Thread.sleep(millis);
                return "waited " + millis + " ms";
            } catch (NumberFormatException error) {
                return "error: wait MS";
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return "error: interrupted";
            }
        }
        if (!running) {
            return "error: the game has stopped";
        }
        CompletableFuture<String> result = new CompletableFuture<>();
        commands.add(() -> {
            String output;
            try {
                output = execute(line);
            } catch (RuntimeException error) {
                output = "error: " + error.getMessage();
            }
            String printed = output;
            // The answer comes once the next frame is drawn, so what the command changed is on screen.
            if (running) {
                afterFrame.add(() -> result.complete(printed));
            } else {
                result.complete(printed);
            }
        });
        return result.join();
    }

    /** Quits the game (CLIENT_STOPPING) if still running and waits for the client thread to end. */
    public void stop() {
        if (running) {
            run("quit");
        }
        try {
            thread.join();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void loop(CompletableFuture<Void> launched) {
        try {
            client.titleScreen = () -> new PlainScreen("Title Screen", false);
            class_156.browser = Game::browse;
            FabricLoader.getInstance().launch();
            client.method_1507(null);
            // started once the first tick has run and its frame is drawn
            afterFrame.add(() -> launched.complete(null));
        } catch (Throwable error) {
            launched.completeExceptionally(error);
            running = false;
            return;
        }
        long nextTick = System.nanoTime();
        while (running) {
            Runnable command;
            while (running && (command = commands.poll()) != null) {
                command.run();
            }
            if (!running) {
                break;
            }
            try {
                tick();
                render();
            } catch (RuntimeException error) {
                System.out.println("[crash] " + error);
                error.printStackTrace();
            }
            afterFrame.forEach(Runnable::run);
            afterFrame.clear();
            nextTick += TICK_NANOS;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException error) {
                    break;
                }
            } else {
                nextTick = System.nanoTime();
            }
        }
    }

    /**
     * Does much less than the game's client tick, which also moves entities, plays sounds and
     * handles packets: here only the hurt time, the time of day, END_CLIENT_TICK, queued tasks and
     * the open screen's tick run.
     */
    private void tick() {
        class_746 player = client.field_1724;
        if (player != null && !client.method_1493()) {
            if (player.field_6235 > 0) {
                player.field_6235--;
            }
            client.field_1687.timeOfDay++;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        if (client.field_1755 != null) {
            client.field_1755.method_25393();
        }
        // The other players' clients run the mod too, which shares their track every 5 seconds.
        if (++ticks % 100 == 0) {
            others.values().forEach(this::share);
        }
    }

    private void render() {
        class_332 frame = new class_332();
        if (client.field_1687 != null) {
            HudElementRegistry.render(frame, TICK_COUNTER);
        }
        int hud = frame.drawn.size();
        if (client.field_1755 != null) {
            client.field_1755.method_25394(frame, mouseX, mouseY, 0.0F);
        }
        lastFrame = frame;
        hudDrawn = hud;
    }

    private String execute(String line) {
        String[] words = line.split("\\s+", 2);
        String name = words[0].toLowerCase(Locale.ROOT);
        String rest = words.length > 1 ? words[1].strip() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        return switch (name) {
            case "key" -> {
                int code = keyCode(rest);
                press(code);
                release(code);
                yield "key " + rest + " pressed and released";
            }
            case "esc" -> {
                press(KEY_ESCAPE);
                release(KEY_ESCAPE);
                yield "key ESC pressed and released";
            }
            case "hold" -> {
                press(keyCode(rest));
                yield "key " + rest + " held";
            }
            case "release" -> {
                release(keyCode(rest));
                yield "key " + rest + " released";
            }
            case "mouse" -> {
                mouseX = Integer.parseInt(args[0]);
                mouseY = Integer.parseInt(args[1]);
                yield "mouse at " + mouseX + "," + mouseY;
            }
            case "click" -> click(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
            case "drag" -> drag(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                    Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            case "button" -> {
                class_339 widget = widget(rest, class_339.class);
                String label = widget.message().getString() + (widget.field_22763 ? "" : " (inactive)");
                yield "button \"" + label + "\": " + click(widget.x() + widget.width() / 2.0, widget.y() + widget.height() / 2.0);
            }
            case "type" -> screen().typeText(rest) ? "typed \"" + rest + "\"" : "error: no text field takes the typing";
            case "slider" -> {
                int split = rest.lastIndexOf(' ');
                class_357 slider = widget(rest.substring(0, Math.max(0, split)), class_357.class);
                double value = Double.parseDouble(rest.substring(split + 1));
                click(slider.x() + 4 + value * (slider.width() - 8), slider.y() + slider.height() / 2.0);
                yield "slider \"" + slider.message().getString() + "\" at " + String.format(Locale.ROOT, "%.2f", slider.value());
            }
            case "screen" -> describeScreen();
            case "hud" -> describe(lastFrame.drawn.subList(0, hudDrawn), "the HUD drew nothing");
            case "shot" -> {
                Path path = FabricLoader.getInstance().getGameDir().resolve(rest);
                try {
                    lastFrame.writePng(path, client.method_22683().method_4486(), client.method_22683().method_4502(),
                            client.method_22683().scaleFactor());
                } catch (IOException error) {
                    throw new IllegalStateException("could not write " + path + ": " + error.getMessage());
                }
                yield "saved " + path;
            }
            case "modmenu" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    class_437 screen = api.getModConfigScreenFactory().create(client.field_1755);
                    if (screen != null) {
                        client.method_1507(screen);
                        yield "Mod Menu opened " + screen.getClass().getSimpleName();
                    }
                }
                yield "error: no mod has a config screen";
            }
            case "world" -> switch (rest.split("\\s+", 2)[0]) {
                case "join" -> join(rest.substring(4).strip(), null);
                case "leave" -> leave();
                default -> throw new IllegalArgumentException("world join NAME | world leave");
            };
            case "server" -> {
                if (args.length != 3 || !args[0].equals("join")) {
                    throw new IllegalArgumentException("server join NAME ADDRESS");
                }
                yield join(args[1], new class_642(args[1], args[2]));
            }
            case "dimension" -> {
                world().registryKey = switch (rest) {
                    case "overworld" -> class_1937.field_25179;
                    case "nether" -> class_1937.field_25180;
                    case "end" -> class_1937.field_25181;
                    default -> throw new IllegalArgumentException("dimension overworld|nether|end");
                };
                yield "dimension " + world().registryKey.method_29177();
            }
            case "time" -> {
                world().timeOfDay = Long.parseLong(rest);
                yield "time " + world().timeOfDay;
            }
            case "rain" -> {
                world().raining = on(rest);
                yield "rain " + rest;
            }
            case "sky" -> {
                world().skyVisible = on(rest);
                yield "open sky " + rest;
            }
            case "light" -> {
                world().skyLight = Integer.parseInt(rest);
                yield "sky light " + world().skyLight;
            }
            case "biome" -> {
                world().biome = rest.contains(":")
                        ? class_2960.method_60655(rest.substring(0, rest.indexOf(':')), rest.substring(rest.indexOf(':') + 1))
                        : class_2960.method_60656(rest);
                yield "biome " + world().biome;
            }
            case "health" -> {
                player().health = Float.parseFloat(rest);
                yield "health " + player().health;
            }
            case "hurt" -> {
                player().field_6235 = 10;
                yield "hurt";
            }
            case "dead" -> {
                player().health = 0.0F;
                // This death screen shows only its title, without the respawn and title-screen
                // buttons of the game's death screen.
                client.method_1507(new PlainScreen("You Died!", false));
                yield "dead";
            }
            case "respawn" -> {
                // Respawning here restores the health of the same player entity and closes the
                // screen, where the game gives the player a new entity.
                player().health = player().maxHealth;
                client.method_1507(null);
                yield "respawned";
            }
            case "sleeping" -> {
                player().sleeping = on(rest);
                yield "sleeping " + rest;
            }
            case "sprinting" -> {
                player().sprinting = on(rest);
                yield "sprinting " + rest;
            }
            case "underwater" -> {
                player().submergedInWater = on(rest);
                yield "underwater " + rest;
            }
            case "bossbar" -> {
                world();
                client.field_1705.method_1740().thickenFog = on(rest);
                yield "boss bar " + rest;
            }
            case "jukebox" -> jukebox(on(rest));
            case "pause" -> {
                world();
                client.method_1507(new PlainScreen("Game Menu", true));
                yield "game menu open, paused: " + client.method_1493();
            }
            case "unpause" -> {
                client.method_1507(null);
                yield "game menu closed, paused: " + client.method_1493();
            }
            case "focus" -> {
                client.windowFocused = on(rest);
                yield "window focus " + rest;
            }
            case "other" -> other(rest);
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                running = false;
                yield "quit";
            }
            default -> "error: unknown command: " + line;
        };
    }

    /** A key goes down: to the open screen, else to the key bindings (and Esc opens the game menu in a world). */
    private void press(int code) {
        class_11908 input = new class_11908(code, 0, 0);
        if (client.field_1755 != null) {
            client.field_1755.method_25404(input);
            return;
        }
        class_304.onKey(code, true);
        if (code == KEY_ESCAPE && client.field_1687 != null) {
            // This game menu is a screen with only its title, without the buttons of the game's
            // pause menu.
            client.method_1507(new PlainScreen("Game Menu", true));
        } else if (code == KEY_F1) {
            client.field_1690.field_1842 = !client.field_1690.field_1842;
        }
    }

    /** A key comes up: to the open screen, and every binding on it is released. */
    private void release(int code) {
        if (client.field_1755 != null) {
            client.field_1755.method_16803(new class_11908(code, 0, 0));
        }
        class_304.onKey(code, false);
    }

    private String click(double x, double y) {
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("the mouse cannot go to " + (int) x + "," + (int) y
                    + ", outside the window (" + width + "x" + height + ")");
        }
        if (mouseX != (int) x || mouseY != (int) y) {
            // the mouse moves there first, and a frame is drawn with it there (hover) before the button goes down
            mouseX = (int) x;
            mouseY = (int) y;
            render();
        }
        class_11909 click = new class_11909(x, y, 0);
        boolean taken = screen().method_25402(click, false);
        if (client.field_1755 != null) {
            client.field_1755.method_25406(click);
        }
        return "clicked at " + mouseX + "," + mouseY + (taken ? "" : " (nothing took it)");
    }

    private String drag(int x1, int y1, int x2, int y2) {
        screen();
        mouseX = x1;
        mouseY = y1;
        render();
        screen().method_25402(new class_11909(x1, y1, 0), false);
        int lastX = x1;
        int lastY = y1;
        // A drag is sent as four equal steps, where the game sends one drag event for each cursor
        // move the window reports.
        for (int step = 1; step <= 4 && client.field_1755 != null; step++) {
            int x = x1 + (x2 - x1) * step / 4;
            int y = y1 + (y2 - y1) * step / 4;
            client.field_1755.method_25403(new class_11909(x, y, 0), x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25406(new class_11909(x2, y2, 0));
        }
        mouseX = x2;
        mouseY = y2;
        return "dragged from " + x1 + "," + y1 + " to " + x2 + "," + y2;
    }

    /** The open screen's widget of the type whose label is the given one, else the first that starts with it. */
    private <T extends class_339> T widget(String label, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (class_339 widget : screen().widgets()) {
            String text = widget.message().getString().toLowerCase(Locale.ROOT);
            if (type.isInstance(widget) && text.startsWith(label.toLowerCase(Locale.ROOT))) {
                if (text.equals(label.toLowerCase(Locale.ROOT))) {
                    return type.cast(widget);
                }
                found.add(type.cast(widget));
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no " + (type == class_357.class ? "slider" : "widget")
                    + " labelled \"" + label + "\" on " + screenTitle());
        }
        return found.getFirst();
    }

    private String describeScreen() {
        if (client.field_1755 == null) {
            return "no screen open";
        }
        StringBuilder out = new StringBuilder("screen: " + screenTitle() + " ("
                + client.field_1755.getClass().getSimpleName() + ")");
        for (class_339 widget : client.field_1755.widgets()) {
            out.append(String.format(Locale.ROOT, "%n  %s \"%s\" at %d,%d %dx%d%s%s",
                    widget instanceof class_4185 ? "button" : widget instanceof class_342 ? "text field"
                            : widget instanceof class_357 ? "slider" : "widget",
                    widget.message().getString(), widget.x(), widget.y(), widget.width(), widget.height(),
                    widget.field_22763 ? "" : " inactive",
                    widget instanceof class_342 field ? " text \"" + field.method_1882() + "\""
                            : widget instanceof class_357 slider ? String.format(Locale.ROOT, " value %.2f", slider.value())
                            : widget == client.field_1755.focusedWidget() ? " focused" : ""));
        }
        out.append(System.lineSeparator()).append(describe(lastFrame.drawn.subList(hudDrawn, lastFrame.drawn.size()),
                "(nothing drawn yet)"));
        return out.toString();
    }

    /** The texts and textures drawn, with their places. */
    private static String describe(List<class_332.Drawn> drawn, String none) {
        StringBuilder out = new StringBuilder();
        int fills = 0;
        for (int index = 0; index < drawn.size(); index++) {
            class_332.Drawn item = drawn.get(index);
            class_332.Rect area = item.area();
            switch (item.kind()) {
                case TEXT -> out.append(String.format(Locale.ROOT, "  text \"%s\" at %d,%d colour %08X%n",
                        item.text(), area.x1(), area.y1(), item.color()));
                case TEXTURE -> {
                    // a texture drawn in strips one after another is shown once, by the area they cover
                    int x1 = area.x1(), y1 = area.y1(), x2 = area.x2(), y2 = area.y2();
                    while (index + 1 < drawn.size() && drawn.get(index + 1).kind() == class_332.Kind.TEXTURE
                            && drawn.get(index + 1).texture().equals(item.texture())) {
                        class_332.Rect next = drawn.get(++index).area();
                        x1 = Math.min(x1, next.x1());
                        y1 = Math.min(y1, next.y1());
                        x2 = Math.max(x2, next.x2());
                        y2 = Math.max(y2, next.y2());
                    }
                    out.append(String.format(Locale.ROOT, "  texture %s at %d,%d %dx%d%n",
                            item.texture(), x1, y1, x2 - x1, y2 - y1));
                }
                case FILL -> fills++;
            }
        }
        if (drawn.isEmpty()) {
            return "  " + none;
        }
        return out + "  (" + fills + " fills)";
    }

    private String join(String name, class_642 serverEntry) {
        if (client.field_1687 != null) {
            leave();
        }
        // In singleplayer the client runs an integrated server; on a server the remote server (running the mod too)
        // is played here by an in-process one.
        server = serverEntry == null ? new class_1132(name) : new RemoteServer();
        // The local player gets the offline-mode UUID of the name Player in every world and on
        // every server, where the game gives it the signed-in account's UUID in singleplayer and
        // on online-mode servers.
        UUID uuid = offlineUuid(PLAYER_NAME);
        class_3222 serverPlayer = new class_3222(uuid, PLAYER_NAME);
        server.method_3760().add(serverPlayer);
        client.server = server instanceof class_1132 integrated ? integrated : null;
        client.serverEntry = serverEntry;
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(uuid, PLAYER_NAME);
        client.field_1687.players.add(client.field_1724);
        client.networkHandler = new class_634(server, serverPlayer);
        client.method_1507(null);
        return serverEntry == null ? "joined singleplayer world \"" + name + "\""
                : "joined server \"" + name + "\" at " + serverEntry.field_3761;
    }

    private String leave() {
        world();
        for (OtherPlayer other : others.values()) {
            ServerPlayNetworking.OTHER_CLIENT_RECEIVERS.remove(other.serverPlayer.method_5667());
        }
        others.clear();
        jukeboxPos = null;
        client.networkHandler = null;
        client.field_1724 = null;
        client.field_1687 = null;
        client.server = null;
        client.serverEntry = null;
        client.field_1705.method_1740().thickenFog = false;
        server = null;
        client.method_1507(null);
        return "left the world";
    }

    private String jukebox(boolean playing) {
        if (jukeboxPos != null) {
            world().blockEntities.remove(jukeboxPos);
            jukeboxPos = null;
        }
        if (playing) {
            class_2338 at = player().method_24515();
            jukeboxPos = at.method_10069(JUKEBOX_OFFSET.x(), JUKEBOX_OFFSET.y(), JUKEBOX_OFFSET.z());
            class_2619 jukebox = new class_2619();
            jukebox.method_60784().setPlaying(true);
            world().blockEntities.put(jukeboxPos, jukebox);
        }
        return playing ? "a jukebox plays at " + jukeboxPos.x() + "," + jukeboxPos.y() + "," + jukeboxPos.z()
                : "no jukebox playing";
    }

    /** `other NAME TITLE|ARTIST` or `other NAME stop`: another player, joined and in the world, shares a track. */
    private String other(String rest) {
        world();
        String[] words = rest.split("\\s+", 2);
        if (words.length < 2) {
            throw new IllegalArgumentException("other NAME TITLE|ARTIST or other NAME stop");
        }
        OtherPlayer other = others.computeIfAbsent(words[0], name -> {
            UUID uuid = offlineUuid(name);
            class_3222 serverPlayer = new class_3222(uuid, name);
            server.method_3760().add(serverPlayer);
            // Their client runs the mod too: it has the same receivers as this one.
            ServerPlayNetworking.OTHER_CLIENT_RECEIVERS.put(uuid, ClientPlayNetworking.getGlobalReceivers());
            client.field_1687.players.add(new class_1657(uuid, name));
            return new OtherPlayer(serverPlayer);
        });
        if (words[1].equals("stop")) {
            other.title = "";
            other.artist = "";
            other.playing = false;
        } else {
            String[] track = words[1].split("\\|", 2);
            other.title = track[0].strip();
            other.artist = track.length > 1 ? track[1].strip() : "";
            other.playing = true;
        }
        share(other);
        return words[0] + (other.playing ? " shares \"" + other.title + "\" by " + other.artist : " stopped sharing");
    }

    /** The other player's client sends its presence payload (the mod's MusicPresencePayload) to the server. */
    private void share(OtherPlayer other) {
        class_8710 payload;
        try {
            payload = (class_8710) Class.forName("dev.cylelin.spotifycontrol.network.MusicPresencePayload")
                    .getConstructor(UUID.class, String.class, String.class, boolean.class)
                    .newInstance(other.serverPlayer.method_5667(), other.title, other.artist, other.playing);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("the mod's MusicPresencePayload cannot be made: " + error);
        }
        // The payload object goes straight to the server's receivers without being encoded, where
        // on a remote server the game writes it to bytes with its codec and decodes it on the
        // other side.
        ServerPlayNetworking.receive(server, other.serverPlayer, payload);
    }

    private class_437 screen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen open");
        }
        return client.field_1755;
    }

    private String screenTitle() {
        return client.field_1755 == null ? "no screen" : "\"" + client.field_1755.method_25440().getString() + "\"";
    }

    private class_638 world() {
        if (client.field_1687 == null) {
            throw new IllegalStateException("not in a world (world join NAME or server join NAME ADDRESS)");
        }
        return client.field_1687;
    }

    private class_746 player() {
        world();
        return client.field_1724;
    }

    private static boolean on(String value) {
        return switch (value) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new IllegalArgumentException("on or off, not \"" + value + "\"");
        };
    }

    /** The GLFW key code of a key name: letters, digits, punctuation, ESC, ENTER, TAB, BACKSPACE, SPACE, arrows, F1-F12. */
    private static int keyCode(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.length() == 1 && (Character.isLetterOrDigit(key.charAt(0)) && key.charAt(0) < 128
                || "[]\\,.=-;/'`".indexOf(key.charAt(0)) >= 0)) {
            // GLFW's codes of these keys are their ASCII codes
            return key.charAt(0);
        }
        return switch (key) {
            case "SPACE" -> 32;
            case "ESC", "ESCAPE" -> KEY_ESCAPE;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            default -> {
                if (key.matches("F([1-9]|1[0-2])")) {
                    yield KEY_F1 - 1 + Integer.parseInt(key.substring(1));
                }
                throw new IllegalArgumentException("unknown key \"" + name + "\"");
            }
        };
    }

    /** The UUID the game gives a player on an offline-mode server. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The user's browser: shows the link and loads it, following redirects, but only from this machine. */
    private static void browse(URI uri) {
        // The game opens links in the system's default browser; here a link is only printed and,
        // when its host is this machine, fetched over HTTP following up to 10 redirects, printing
        // the status and the first 120 characters of the page text.
        System.out.println("[browser] " + uri);
        Thread.startVirtualThread(() -> {
            HttpClient http = HttpClient.newHttpClient();
            URI current = uri;
            try {
                for (int hops = 0; hops < 10; hops++) {
                    if (!isThisMachine(current)) {
                        System.out.println("[browser] not loaded: " + current.getHost() + " is not this machine");
                        return;
                    }
                    HttpResponse<String> response = http.send(HttpRequest.newBuilder(current).GET().build(),
                            HttpResponse.BodyHandlers.ofString());
                    Optional<String> location = response.headers().firstValue("Location");
                    if (response.statusCode() / 100 != 3 || location.isEmpty()) {
                        String page = response.body().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").strip();
                        System.out.println("[browser] " + response.statusCode() + " " + current + " : "
                                + (page.length() > 120 ? page.substring(0, 120) + "..." : page));
                        return;
                    }
                    current = current.resolve(location.get());
                    System.out.println("[browser] redirected to " + current);
                }
                System.out.println("[browser] too many redirects");
            } catch (IOException | InterruptedException | IllegalArgumentException error) {
                System.out.println("[browser] could not load " + current + ": " + error);
            }
        });
    }

    private static boolean isThisMachine(URI uri) {
        return List.of("127.0.0.1", "localhost", "[::1]", "::1").contains(String.valueOf(uri.getHost()));
    }

    /** A plain screen of the game's own: the title screen, the game menu (pauses), the death screen. */
    private static final class PlainScreen extends class_437 {
        private final boolean pauses;

        PlainScreen(String title, boolean pauses) {
            super(class_2561.method_43470(title));
            this.pauses = pauses;
        }

        @Override
        public boolean method_25421() {
            return pauses;
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            super.method_25394(context, mouseX, mouseY, delta);
            context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
        }
    }

    /** The multiplayer server played on, which runs the mod too. */
    private static final class RemoteServer extends MinecraftServer {
        RemoteServer() {
            super("world");
        }
    }

    /** Another player on the server and what their client shares. */
    private static final class OtherPlayer {
        final class_3222 serverPlayer;
        String title = "";
        String artist = "";
        boolean playing;

        OtherPlayer(class_3222 serverPlayer) {
            this.serverPlayer = serverPlayer;
        }
    }
}
