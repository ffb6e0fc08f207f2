/*
 * Runs a small HTTP server on every interface while the config enables it, serving a
 * self-contained phone control page at "/" and three token-protected endpoints for state, commands
 * and artwork. tick() is polled to start, stop or restart the server so it follows the config, and
 * each start picks a fresh pairing token and LAN address that pairingUrl() joins into a link. Each
 * request runs on its own virtual thread: handle() rejects non-local clients, serves the page
 * freely and requires the token for every /api path. Commands are queued through
 * SpotifyClientState and answered at once, so the page sees their effect by polling state.
 * Lifecycle methods share the static fields under the class lock, while handlers read only the
 * volatile token.
 */
package dev.cylelin.spotifycontrol.client.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.cylelin.spotifycontrol.SpotifyControlMod;
import dev.cylelin.spotifycontrol.client.SpotifyClientState;
import dev.cylelin.spotifycontrol.client.hud.AlbumArtCache;
import dev.cylelin.spotifycontrol.client.hud.SpotifyQueueCache;
import dev.cylelin.spotifycontrol.client.keybind.SpotifyKeybinds;
import dev.cylelin.spotifycontrol.client.media.MusicProviderManager;
import dev.cylelin.spotifycontrol.config.SpotifyConfig;
import dev.cylelin.spotifycontrol.config.SpotifyConfigManager;
import dev.cylelin.spotifycontrol.spotify.SpotifyApiClient;
import dev.cylelin.spotifycontrol.spotify.model.PlaybackState;
import dev.cylelin.spotifycontrol.spotify.model.QueueTrack;
import dev.cylelin.spotifycontrol.spotify.model.TrackInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Tokenized local-network remote for controlling the active provider from another device. */
@Environment(EnvType.CLIENT)
public final class LanRemoteServer {
    /**
     * Single shared generator for pairing tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Non-null exactly while the server is running; isRunning() and tick() rely on this.
     */
    private static HttpServer server;
    private static ExecutorService executor;
    /**
     * Volatile because handler threads read it without the class lock; empty means no pairing, and
     * authorized() rejects every request while it is blank.
     */
    private static volatile String token = "";
    /**
     * Host shown in the pairing URL, chosen by findLanAddress() at each start.
     */
    private static String address = "";
    /**
     * Last start failure text, which status() reports whenever the server is not running; a
     * successful start clears it.
     */
    private static String error = "";
    /**
     * -1 while stopped, so tick() sees any configured port as a change.
     */
    private static int activePort = -1;

    private LanRemoteServer() {}

    /**
     * Called repeatedly; a failed start leaves server null, so each later tick with the remote
     * enabled tries to start again. A port change in the config restarts the server and therefore
     * issues a new token.
     */
    public static synchronized void tick() {
        SpotifyConfig config = SpotifyConfigManager.get();
        if (!config.lanRemoteEnabled) {
            stop();
            return;
        }
        if (server == null || activePort != config.lanRemotePort) {
            stop();
            start(config.lanRemotePort);
        }
    }

    /**
     * Forces a full restart even when the port is unchanged, which also issues a new token and
     * looks up the LAN address again.
     */
    public static synchronized void settingsChanged() { stop(); tick(); }

    /**
     * Replaces the token without restarting; pages still holding the old one get 401 and show
     * their pairing-expired message.
     */
    public static synchronized void regeneratePairing() { token = createToken(); }

    public static synchronized boolean isRunning() { return server != null; }

    public static synchronized String pairingUrl() {
        return isRunning() ? "http://" + address + ":" + activePort + "/#" + token : "";
    }

    public static synchronized String status() {
        return isRunning() ? "Remote available on your local network" : error;
    }

    /**
     * Runs only under the class lock via tick(). Address and token are set before the server
     * starts so the first requests can be checked, and activePort is set only after start()
     * succeeds; on any exception the error text is recorded and stop() resets every field.
     */
    private static void start(int port) {
        try {
            address = findLanAddress();
            token = createToken();
            server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
            server.createContext("/", LanRemoteServer::handle);
            // One virtual thread per request, so a command waiting on the provider does not hold
            // up state polling.
            executor = Executors.newVirtualThreadPerTaskExecutor();
            server.setExecutor(executor);
            server.start();
            activePort = port;
            error = "";
            SpotifyControlMod.LOGGER.info("MusiMenu LAN remote started on port {}", port);
        } catch (Exception exception) {
            error = "Unable to start: " + rootMessage(exception);
            SpotifyControlMod.LOGGER.warn("Unable to start MusiMenu LAN remote", exception);
            stop();
        }
    }

    /**
     * Also safe when already stopped. stop(0) closes the listener at once, and close() on the
     * executor waits for running handlers to finish, which is why handlers must not need the class
     * lock. Clearing token revokes every paired client.
     */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        if (executor != null) executor.close();
        executor = null;
        activePort = -1;
        address = "";
        token = "";
    }

    /**
     * Order matters: the address check comes first so remote clients get nothing, the page is
     * served without a token because it holds no playback data, and each other path needs
     * authorization. Any exception becomes a 500, and the exchange is always closed.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!isLocalClient(exchange.getRemoteAddress().getAddress())) {
                send(exchange, 403, "text/plain; charset=utf-8", "Local network access only");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if ("/".equals(path)) {
                // These headers are applied only to the HTML page.
                securityHeaders(exchange);
                send(exchange, 200, "text/html; charset=utf-8", PAGE);
                return;
            }
            if (!authorized(exchange)) {
                send(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"Pairing required\"}");
                return;
            }
            switch (path) {
                case "/api/state" -> send(exchange, 200, "application/json; charset=utf-8", stateJson());
                case "/api/command" -> handleCommand(exchange);
                case "/api/artwork" -> sendArtwork(exchange);
                default -> send(exchange, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (Exception exception) {
            SpotifyControlMod.LOGGER.debug("LAN remote request failed", exception);
            send(exchange, 500, "application/json; charset=utf-8", "{\"error\":\"Request failed\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * Reads at most 65 bytes, so a body of 65 bytes or more is rejected as over the 64-byte limit
     * without reading the rest. The 202 reply is sent before the command runs; failures surface in
     * game through showError, not to the remote.
     */
    private static void handleCommand(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json; charset=utf-8", "{\"error\":\"POST required\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readNBytes(65);
        if (body.length > 64) {
            send(exchange, 413, "application/json; charset=utf-8", "{\"error\":\"Command too large\"}");
            return;
        }
        String action = new String(body, StandardCharsets.UTF_8).trim();
        SpotifyClientState.get().runAsync(() -> runCommand(action), SpotifyClientState.get()::showError);
        send(exchange, 202, "application/json; charset=utf-8", "{\"accepted\":true}");
    }

    /**
     * Runs on the async worker; join() blocks until the provider finishes so any failure reaches
     * the error handler. The ±10 000 ms seeks back the page's 10-second buttons, and volume moves
     * in steps of 5. Unknown text, including an empty body, throws.
     */
    private static void runCommand(String action) {
        switch (action) {
            case "toggle" -> MusicProviderManager.togglePlayback().join();
            case "play" -> MusicProviderManager.play().join();
            case "pause" -> MusicProviderManager.pause().join();
            case "next" -> MusicProviderManager.next().join();
            case "previous" -> MusicProviderManager.previous().join();
            case "back" -> MusicProviderManager.seekBy(-10_000).join();
            case "forward" -> MusicProviderManager.seekBy(10_000).join();
            case "volumeUp" -> SpotifyKeybinds.changeVolume(5);
            case "volumeDown" -> SpotifyKeybinds.changeVolume(-5);
            // Shuffle and repeat work only with the Spotify provider; refresh() afterwards makes
            // the next state poll show the new mode.
            case "shuffle" -> {
                if (!MusicProviderManager.isSpotify()) throw new IllegalStateException("Shuffle requires the Spotify API");
                SpotifyApiClient.setShuffle(!SpotifyClientState.get().getPlaybackState().shuffle()).join();
                MusicProviderManager.refresh().join();
            }
            case "repeat" -> {
                if (!MusicProviderManager.isSpotify()) throw new IllegalStateException("Repeat requires the Spotify API");
                // Cycles off → context → track → off; any other value, track included, falls to
                // "off".
                String mode = switch (SpotifyClientState.get().getPlaybackState().repeatMode()) {
                    case "off" -> "context";
                    case "context" -> "track";
                    default -> "off";
                };
                SpotifyApiClient.setRepeat(mode).join();
                MusicProviderManager.refresh().join();
            }
            default -> throw new IllegalArgumentException("Unknown remote command");
        }
    }

    /**
     * Builds the JSON by hand: strings pass through escape(), while numbers and booleans are
     * appended raw. Privacy mode swaps title and artist for fixed text, blanks the source and
     * hides artwork and queue, though trackId is still sent.
     */
    private static String stateJson() {
        SpotifyConfig config = SpotifyConfigManager.get();
        PlaybackState state = SpotifyClientState.get().getPlaybackState();
        TrackInfo track = state.track();
        boolean privateMode = config.privacyMode;
        // Asks the queue cache to load for the current track on each poll; the list it already
        // holds is what gets sent.
        if (MusicProviderManager.isSpotify() && track.hasTrack()) SpotifyQueueCache.request(track);
        List<QueueTrack> queue = MusicProviderManager.isSpotify() && !privateMode ? SpotifyQueueCache.tracks() : List.of();
        // Non-Spotify providers report the label configured for the Windows provider.
        String provider = MusicProviderManager.isSpotify() ? "Spotify" : config.windowsProviderLabel;
        StringBuilder json = new StringBuilder(640);
        json.append('{')
            .append("\"trackId\":\"").append(escape(track.id())).append('"')
            .append(",\"title\":\"").append(escape(privateMode ? "Private listening" : track.name())).append('"')
            .append(",\"artist\":\"").append(escape(privateMode ? "Hidden by privacy mode" : track.artists())).append('"')
            .append(",\"source\":\"").append(escape(privateMode ? "" : track.sourceLabel())).append('"')
            .append(",\"provider\":\"").append(escape(provider)).append('"')
            .append(",\"playing\":").append(state.playing())
            .append(",\"progress\":").append(state.currentProgressMs())
            .append(",\"duration\":").append(track.durationMs())
            .append(",\"shuffle\":").append(state.shuffle())
            .append(",\"repeat\":\"").append(escape(state.repeatMode())).append('"')
            .append(",\"volume\":").append(config.spotifyVolumePercent)
            .append(",\"accent\":\"").append(hex(config.accentRgb())).append('"')
            .append(",\"background\":\"").append(hex(config.backgroundRgb())).append('"')
            .append(",\"hasArtwork\":").append(!privateMode && AlbumArtCache.hasArtFor(track.id()))
            .append(",\"queueSupported\":").append(MusicProviderManager.isSpotify())
            .append(",\"queue\":[");
        // A comma precedes every label but the first, e.g. two labels give ["a","b"].
        for (int index = 0; index < queue.size(); index++) {
            if (index > 0) json.append(',');
            json.append('"').append(escape(queue.get(index).label())).append('"');
        }
        return json.append("]}").toString();
    }

    /**
     * Serves whatever track is current when the request arrives; the page's v= parameter only
     * makes the browser fetch again on a track change. Privacy mode yields an empty array and so
     * the same 404 as missing art.
     */
    private static void sendArtwork(HttpExchange exchange) throws IOException {
        TrackInfo track = SpotifyClientState.get().getPlaybackState().track();
        byte[] bytes = SpotifyConfigManager.get().privacyMode ? new byte[0]
            : AlbumArtCache.artworkBytesFor(track.id());
        if (bytes.length == 0) {
            send(exchange, 404, "text/plain; charset=utf-8", "Artwork unavailable");
            return;
        }
        // Checks the PNG signature: bytes 0x89 'P' 'N' 'G' give image/png, and anything else is
        // labelled JPEG.
        String contentType = bytes.length >= 4 && bytes[0] == (byte) 0x89
            && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
            ? "image/png" : "image/jpeg";
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * The header comes first; the token= query parameter is the fallback the page uses for the
     * image tag, which cannot send headers. The query value is not URL-decoded, which works
     * because tokens use only URL-safe Base64 characters that encodeURIComponent leaves unchanged.
     * MessageDigest.isEqual compares the whole arrays.
     */
    private static boolean authorized(HttpExchange exchange) {
        String supplied = exchange.getRequestHeaders().getFirst("X-MusiMenu-Token");
        if ((supplied == null || supplied.isBlank()) && exchange.getRequestURI().getRawQuery() != null) {
            for (String part : exchange.getRequestURI().getRawQuery().split("&")) {
                if (part.startsWith("token=")) { supplied = part.substring(6); break; }
            }
        }
        // Read without the class lock: stop() holds it while it waits for this handler to end.
        String expected = token;
        return supplied != null && !expected.isBlank()
            && MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Site-local covers the private IPv4 ranges 10/8, 172.16/12 and 192.168/16; any other address
     * gets 403 even with a valid token.
     */
    private static boolean isLocalClient(InetAddress client) {
        return client.isLoopbackAddress() || client.isSiteLocalAddress();
    }

    private static String findLanAddress() throws IOException {
        return NetworkInterface.networkInterfaces()
            .filter(network -> {
                try { return network.isUp() && !network.isLoopback() && !network.isVirtual(); }
                catch (IOException ignored) { return false; }
            })
            .flatMap(NetworkInterface::inetAddresses)
            .filter(candidate -> candidate instanceof Inet4Address && candidate.isSiteLocalAddress())
            .sorted(Comparator.comparing(InetAddress::getHostAddress))
            .map(InetAddress::getHostAddress)
            .findFirst()
            .orElse("127.0.0.1");
    }

    /**
     * 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding, i.e. 144
     * bits.
     */
    private static String createToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The policy allows inline script and style because the page carries both inline, allows
     * images from this server or data: URLs, and forbids framing.
     */
    private static void securityHeaders(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().set("X-Frame-Options", "DENY");
        exchange.getResponseHeaders().set("Content-Security-Policy",
            "default-src 'self'; img-src 'self' data:; style-src 'unsafe-inline'; script-src 'unsafe-inline'");
    }

    /**
     * Headers must be set before sendResponseHeaders(), which fixes the status and the exact byte
     * length of the UTF-8 body written next.
     */
    private static void send(HttpExchange exchange, int status, String contentType, String text)
        throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String escape(String value) {
        if (value == null) return "";
        StringBuilder escaped = new StringBuilder(value.length() + 12);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) escaped.append(String.format("\\u%04x", (int) character));
                    else escaped.append(character);
                }
            }
        }
        return escaped.toString();
    }

    /**
     * Masks to the low 24 bits to drop any alpha, e.g. 0xFF1DB954 gives "#1DB954".
     */
    private static String hex(int rgb) { return String.format("#%06X", rgb & 0xFFFFFF); }

    /**
     * Walks to the deepest cause, which usually names the real failure such as a port in use, and
     * falls back to the class name when it has no message.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * The page script keeps the token in sessionStorage, polls /api/state every 700 ms and 120 ms
     * after each command, and sets text through textContent or esc() so track data cannot inject
     * markup. A 401 replaces the page with a re-pair message, and artwork reloads only when
     * trackId changes.
     */
    private static final String PAGE = """
<!doctype html>
<html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<meta name="theme-color" content="#121212"><title>MusiMenu Remote</title>
<style>
:root{color-scheme:dark;--accent:#1db954;--bg:#121212}*{box-sizing:border-box}
body{margin:0;min-height:100vh;background:radial-gradient(circle at top,color-mix(in srgb,var(--accent) 22%,#101114),#090a0c 52%);
color:#f5f7f6;font:15px system-ui,sans-serif;display:grid;place-items:center;padding:20px}
main{width:min(430px,100%);background:color-mix(in srgb,var(--bg) 92%,transparent);
border:1px solid color-mix(in srgb,var(--accent) 70%,#333);border-radius:24px;padding:20px;
box-shadow:0 24px 70px #0009;backdrop-filter:blur(18px)}
header{display:flex;gap:16px;align-items:center}img{width:96px;height:96px;border-radius:18px;
background:#24262a;object-fit:cover;box-shadow:0 10px 30px #0008}
h1{font-size:20px;margin:0 0 5px;line-height:1.15}p{margin:3px 0;color:#aeb4b1}
#provider{color:var(--accent);font-size:12px;text-transform:uppercase;letter-spacing:.12em}
.time{display:flex;justify-content:space-between;color:#aeb4b1;font-variant-numeric:tabular-nums;margin-top:18px}
.bar{height:6px;background:#3a3d40;border-radius:9px;overflow:hidden;margin-top:7px}
.fill{height:100%;width:0;background:var(--accent);transition:width .35s linear}
.controls{display:grid;grid-template-columns:repeat(5,1fr);gap:8px;margin-top:20px}
button{border:0;border-radius:14px;min-height:48px;background:#292c30;color:#fff;font-size:19px}
button:active{transform:scale(.95);background:var(--accent)}button.primary{background:var(--accent);color:#07110a;font-size:24px}
.secondary{display:grid;grid-template-columns:repeat(4,1fr);gap:8px;margin-top:8px}
.secondary button{font-size:13px;min-height:38px}h2{font-size:13px;text-transform:uppercase;
letter-spacing:.12em;color:#aeb4b1;margin:20px 0 8px}ol{list-style:none;margin:0;padding:0;display:grid;gap:7px}
li{white-space:nowrap;overflow:hidden;text-overflow:ellipsis;color:#d4d8d6;background:#1c1e21;border-radius:9px;padding:8px 10px}
.empty{text-align:center;padding:10px;color:#7f8582}footer{text-align:center;color:#757b78;font-size:11px;margin-top:18px}
</style></head><body><main>
<header><img id="art" alt=""><div><div id="provider">MusiMenu</div><h1 id="title">Connecting…</h1>
<p id="artist"></p><p id="source"></p></div></header>
<div class="time"><span id="elapsed">0:00</span><span id="duration">0:00</span></div>
<div class="bar"><div class="fill" id="progress"></div></div>
<div class="controls"><button onclick="send('previous')">⏮</button><button onclick="send('back')">↶10</button>
<button class="primary" id="play" onclick="send('toggle')">▶</button><button onclick="send('forward')">10↷</button>
<button onclick="send('next')">⏭</button></div>
<div class="secondary"><button id="shuffle" onclick="send('shuffle')">Shuffle</button>
<button onclick="send('volumeDown')">Vol −</button><button onclick="send('volumeUp')">Vol +</button>
<button id="repeat" onclick="send('repeat')">Repeat</button></div>
<section id="queueSection"><h2>Up next</h2><ol id="queue"></ol></section>
<footer>Local connection · Spotify credentials never leave your PC</footer></main>
<script>
const fromHash=location.hash.slice(1);if(fromHash){sessionStorage.mmToken=fromHash;history.replaceState(null,'',location.pathname)}
const token=sessionStorage.mmToken||'';let track='';const $=id=>document.getElementById(id);
const fmt=ms=>{const s=Math.max(0,Math.floor(ms/1000));return Math.floor(s/60)+':'+String(s%60).padStart(2,'0')}
const esc=s=>s.replace(/[&<>"']/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c]));
async function send(action){await fetch('/api/command',{method:'POST',headers:{'X-MusiMenu-Token':token},body:action});setTimeout(refresh,120)}
async function refresh(){try{const r=await fetch('/api/state',{headers:{'X-MusiMenu-Token':token},cache:'no-store'});
if(r.status===401){document.querySelector('main').innerHTML='<h1>Pairing expired</h1><p>Open LAN Remote in MusiMenu and scan the new code.</p>';return}
const s=await r.json();document.documentElement.style.setProperty('--accent',s.accent);
document.documentElement.style.setProperty('--bg',s.background);$('title').textContent=s.title;$('artist').textContent=s.artist;
$('source').textContent=s.source;$('provider').textContent=s.provider;$('elapsed').textContent=fmt(s.progress);
$('duration').textContent=fmt(s.duration);$('progress').style.width=(s.duration?Math.min(100,s.progress/s.duration*100):0)+'%';
$('play').textContent=s.playing?'⏸':'▶';$('shuffle').style.color=s.shuffle?'var(--accent)':'#fff';
$('repeat').style.color=s.repeat!=='off'?'var(--accent)':'#fff';$('repeat').textContent='Repeat '+s.repeat;
$('queueSection').hidden=!s.queueSupported;$('queue').innerHTML=s.queue.length?s.queue.map(x=>'<li>'+esc(x)+'</li>').join(''):'<li class="empty">Queue unavailable</li>';
if(track!==s.trackId){track=s.trackId;$('art').src=s.hasArtwork?'/api/artwork?token='+encodeURIComponent(token)+'&v='+encodeURIComponent(track):'';$('art').hidden=!s.hasArtwork}
}catch(e){$('title').textContent='MusiMenu is offline';$('artist').textContent='Check that Minecraft is running'}}
refresh();setInterval(refresh,700);
</script></body></html>
""";
}
