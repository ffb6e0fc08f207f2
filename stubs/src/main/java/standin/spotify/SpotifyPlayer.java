// Stands in for the playback state behind Spotify's Web API player: one playlist of invented tracks (and one
// public-domain song) played on one of three Spotify Connect devices, with the position advancing while playing.
package standin.spotify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

final class SpotifyPlayer {
    record Track(String id, String name, String artist, String album, long durationMs, double tempo, int rgb) {
    }

    record Device(String id, String name, String type, boolean restricted, boolean supportsVolume) {
    }

    static final String PLAYLIST_ID = "3StandInEveningDrive01";
    static final String PLAYLIST_NAME = "Evening Drive";
    static final List<Track> TRACKS = List.of(
            new Track("3NeonHarborLanterns001", "Neon Harbor", "The Paper Lanterns", "Low Tide Signals", 192_000L, 118.0, 0x2E86DE),
            new Track("3GlassOrchardMiraVale1", "Glass Orchard", "Mira Vale", "Windowsill Seasons", 178_000L, 92.5, 0x27AE60),
            new Track("3StaticBloomKiteTheory", "Static Bloom", "Kite Theory", "Signal Garden", 168_000L, 128.0, 0xE67E22),
            new Track("3TwinkleTwinkleLittle1", "Twinkle, Twinkle, Little Star", "Traditional", "Nursery Rhymes", 54_000L, 120.0, 0xF1C40F)
    );
    static final List<Device> DEVICES = List.of(
            new Device("standin-computer", "Desk Computer", "Computer", false, true),
            new Device("standin-speaker", "Kitchen Speaker", "Speaker", true, false),
            new Device("standin-phone", "Pocket Phone", "Smartphone", false, true)
    );

    private List<Integer> order = naturalOrder();
    private int orderPos;
    private boolean playing = true;
    private long positionMs;
    private long anchorMs = System.currentTimeMillis();
    private boolean shuffle;
    private String repeat = "off";
    private int volume = 65;
    private Device activeDevice = DEVICES.getFirst();

    synchronized boolean hasActiveDevice() {
        return activeDevice != null;
    }

    synchronized void closeActiveDevice() {
        settle();
        playing = false;
        activeDevice = null;
    }

    synchronized void play() {
        settle();
        playing = true;
    }

    synchronized void pause() {
        settle();
        playing = false;
    }

    synchronized void next() {
        settle();
        orderPos = (orderPos + 1) % order.size();
        positionMs = 0L;
    }

    synchronized void previous() {
        settle();
        if (positionMs <= 3_000L) {
            orderPos = (orderPos + order.size() - 1) % order.size();
        }
        positionMs = 0L;
    }

    synchronized void seek(long targetMs) {
        settle();
        positionMs = Math.max(0L, targetMs);
        settle();
    }

    synchronized void shuffle(boolean enabled) {
        settle();
        final int current = current();
        shuffle = enabled;
        order = naturalOrder();
        if (enabled) {
            // The playing track stays first; the rest follow in a new random order.
            order.remove(Integer.valueOf(current));
            Collections.shuffle(order);
            order.addFirst(current);
        }
        orderPos = order.indexOf(current);
    }

    synchronized void repeat(String mode) {
        settle();
        repeat = mode;
    }

    synchronized void volume(int percent) {
        volume = percent;
    }

    synchronized void transfer(Device device, boolean play) {
        settle();
        activeDevice = device;
        if (play) {
            playing = true;
        }
    }

    synchronized String playbackJson(String base) {
        settle();
        final Track track = TRACKS.get(current());
        return "{\"device\":" + deviceJson(activeDevice)
                + ",\"shuffle_state\":" + shuffle
                + ",\"repeat_state\":\"" + repeat + "\""
                + ",\"timestamp\":" + anchorMs
                + ",\"context\":{\"type\":\"playlist\",\"uri\":\"spotify:playlist:" + PLAYLIST_ID + "\"}"
                + ",\"progress_ms\":" + positionMs
                + ",\"item\":" + trackJson(track, base)
                + ",\"currently_playing_type\":\"track\""
                + ",\"is_playing\":" + playing + "}";
    }

    synchronized String devicesJson() {
        return "{\"devices\":[" + DEVICES.stream().map(this::deviceJson).collect(Collectors.joining(",")) + "]}";
    }

    synchronized String queueJson(String base) {
        if (activeDevice == null) {
            return "{\"currently_playing\":null,\"queue\":[]}";
        }
        settle();
        // The tracks that follow in the playlist's play order, going round again as Spotify's queue does.
        final List<String> queue = new ArrayList<>();
        for (int step = 1; step <= 10; step++) {
            queue.add(trackJson(TRACKS.get(order.get((orderPos + step) % order.size())), base));
        }
        return "{\"currently_playing\":" + trackJson(TRACKS.get(current()), base)
                + ",\"queue\":[" + String.join(",", queue) + "]}";
    }

    static Track track(String id) {
        return TRACKS.stream().filter(track -> track.id().equals(id)).findFirst().orElse(null);
    }

    static Device device(String id) {
        return DEVICES.stream().filter(device -> device.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Each album here lists one 64-by-64 image served under base, whereas Spotify's album objects
     * usually list several sizes, widest first.
     */
    static String trackJson(Track track, String base) {
        return "{\"id\":\"" + track.id() + "\",\"uri\":\"spotify:track:" + track.id() + "\",\"type\":\"track\""
                + ",\"name\":\"" + escape(track.name()) + "\",\"duration_ms\":" + track.durationMs()
                + ",\"artists\":[{\"name\":\"" + escape(track.artist()) + "\"}]"
                + ",\"album\":{\"name\":\"" + escape(track.album()) + "\",\"images\":[{\"url\":\"" + base + "/image/" + track.id()
                + "\",\"width\":64,\"height\":64}]}}";
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String deviceJson(Device device) {
        return "{\"id\":\"" + device.id() + "\",\"name\":\"" + escape(device.name()) + "\",\"type\":\"" + device.type() + "\""
                + ",\"is_active\":" + (device == activeDevice) + ",\"is_private_session\":false"
                + ",\"is_restricted\":" + device.restricted() + ",\"supports_volume\":" + device.supportsVolume()
                + ",\"volume_percent\":" + (device.supportsVolume() ? volume : "null") + "}";
    }

    private int current() {
        return order.get(orderPos);
    }

    // Moves the position on by the time passed while playing, running through track ends as the player would.
    private void settle() {
        final long now = System.currentTimeMillis();
        if (playing) {
            positionMs += now - anchorMs;
        }
        anchorMs = now;
        long durationMs = TRACKS.get(current()).durationMs();
        while (positionMs >= durationMs) {
            positionMs -= durationMs;
            if (repeat.equals("track")) {
                continue;
            }
            orderPos = (orderPos + 1) % order.size();
            if (orderPos == 0 && repeat.equals("off")) {
                playing = false;
                positionMs = 0L;
            }
            durationMs = TRACKS.get(current()).durationMs();
        }
    }

    private static List<Integer> naturalOrder() {
        final List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < TRACKS.size(); index++) {
            indexes.add(index);
        }
        return indexes;
    }
}
