/*
 * Holds an ordered list of AudioItems with a current index, and turns the play and repeat modes
 * into next and previous steps. In SHUFFLE mode a lazily drawn permutation maps play positions to
 * track indexes; step, indexAt and positionOf all go through it, so currentIndex always names a
 * track, never a position. PlaylistBuilder fills a list from resource arrays, expanding M3U links
 * over the network, and PlaylistFile writes a list to JSON and reads it back. Both extend Task,
 * whose volatile state lets the main thread cancel a run on the worker thread.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section's track list with its current track and its play and repeat modes. Screens build it
 * from their resource arrays with PlaylistBuilder; a section's playlist manager expands its remote
 * entries with PlaylistBuilder and saves and loads it with PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL for a skip by the user, COMPLETED when the current track has played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The playlist's key, e.g. "Audio526423/playlist_934587_794332_526423". */
    public String id;
    public String title;
    /** The asset folder of the playlist's asset tracks: the part of the id before its last '/'. */
    public String folder;
    public String sourceClassName;
    public LoadMode loadMode;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state as a screen last saw it. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The track-list logic never reads these descriptive fields; build copies them over and the
     * JSON file saves and restores them.
     */
    public String description, author, category, image, fileImage, subtitle, extras, soundType;
    /**
     * A file saved without this key reads it back as 0.
     */
    public int androidResourceImage;
    /** When the tracks were built. A saved list keeps it, so it ages from its expansion. */
    public long timestamp;

    /**
     * The list is kept as given, not copied; build hands over a fresh copy, so later changes to
     * the builder do not reach this playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex and step only ever set -1 or a valid index.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: order[position] is a track index. */
    private int[] order;

    /**
     * Package-private, so lists come from code in this package such as PlaylistBuilder.build and
     * PlaylistFile.fromJson.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track of the section is a remote list that its manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The types and files arrays are read by the same index, so files must be at least as long
        // as types. An expandable type whose file entry is empty does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.of(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index outside the list, including -1 for no current track, gives null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Without the -1 check, isCurrent(-1) would be true whenever no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with AudioItem.matches, not by reference; if a track appears
            // twice, the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null url finds the first track that
            // has no url.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list by its key, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without an id count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same play order and the same current track. */
    public boolean isEqual(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // currentIndex is compared as a track index, not as a play position.
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex && hasSameOrder(playlist);
    }

    /** Both lists would play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position through each list's own play order, so two shuffled copies
        // of one list match only if both drew the same order. Because it goes through playOrder,
        // calling it can draw a shuffle order for either list.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE that holds every track once, the current one first. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        // Example: three tracks, current index 2 and a draw of [1, 2, 0] give the order [2, 1, 0].
        // The current track moves to position 0, so turning shuffle on never jumps away from the
        // track now playing.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to currentIndex rather than the
            // element at that position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // With no tracks the order is an empty array.
        order = new int[indexes.size()];
        for (int position = 0; position < order.length; position++) {
            order[position] = indexes.get(position);
        }
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * end the list wraps unless the repeat mode is OFF. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // A manual skip always moves on. Only a completed track repeats under ONE_TRACK, and only
        // when there is a current track.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, wrapping unless the repeat mode is OFF. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track the step starts at position 0 in either direction, so previous on
        // a fresh list also lands on the first track in play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + delta : 0;
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // delta is ±1, so position lies in -1..count. With 5 tracks, -1 becomes (-1+5)%5 = 4
            // and 5 becomes 10%5 = 0; adding count first keeps the remainder from going negative.
            position = (position + count) % count;
        }
        // The position is turned back into a track index, so currentIndex stays an index in both
        // play modes.
        currentIndex = indexAt(position);
        return true;
    }

    private int[] playOrder() {
        // Null stands for sequential play, where a position and its index are the same number.
        if (playMode != PlayMode.SHUFFLE) {
            return null;
        }
        // The order is drawn lazily and drawn again when the track count no longer matches. An
        // order kept from an earlier SHUFFLE is reused when the mode is switched back.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        return playOrder == null ? position : playOrder[position];
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder == null) {
            return index;
        }
        int position = 0;
        // Callers pass only a valid index. The order holds every index exactly once, so the scan
        // finds it within size() steps.
        while (playOrder[position] != index) {
            position++;
        }
        return position;
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8. It closes the
     * stream even when a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** A job a playlist manager runs on its worker thread and may cancel from the main thread. */
    public abstract static class Task {
        /**
         * A run moves from PENDING to RUNNING and then to DONE, FAILED or CANCELLED.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel on the main thread is seen by the worker's next isCancelled check.
         */
        public volatile LoadState state = LoadState.PENDING;

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Only sets the flag. A build stops at its next isCancelled check, and end then leaves
         * CANCELLED in place.
         */
        public void cancel() {
            state = LoadState.CANCELLED;
        }

        /** Ends a run, unless it was cancelled meanwhile. */
        void end(boolean done) {
            // done true gives DONE and false gives FAILED; any state other than RUNNING is kept as
            // it is.
            if (state == LoadState.RUNNING) {
                state = done ? LoadState.DONE : LoadState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from a section's four arrays (files, titles, descriptions, track types).
     * A "playlist" track is fetched and replaced by the entries of its M3U list.
     */
    public static class PlaylistBuilder extends Task {
        public String id;
        public String title;
        public String folder;
        public String sourceClassName;
        public LoadMode loadMode;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, category, image, fileImage, subtitle, extras, soundType;
        public int androidResourceImage;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Leaves id and title null; with a null id, build keeps folder as it was set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are read together by index. files sets the track count, so each of
            // the other arrays must be at least as long.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Stops early when cancelled; a list that cannot be fetched fails the build. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = LoadState.RUNNING;
            boolean done = false;
            try {
                // Cancellation is checked before each track, and tracks added before a cancel stay
                // in the list. Calling addTracks again appends to the same items as a new run.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type.isExpandable()) {
                        addListedTracks(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                done = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The run is ended on success, on failure and on an unchecked exception; an
                // unchecked exception still propagates, with the task marked FAILED.
                end(done);
            }
            return this;
        }

        /** Adds the entries of the M3U list at url. "#EXTINF:seconds,title" names the next entry. */
        private void addListedTracks(String url, String title, String description) throws IOException {
            URL list = new URL(url);
            String entryTitle = title;
            // The whole list is downloaded before parsing. trim also strips the carriage return
            // from CRLF line ends.
            for (String line : read(list.openStream()).split("\n")) {
                line = line.trim();
                if (isCancelled()) {
                    return;
                } else if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(list, line).toString(), entryTitle, description, AudioItem.TrackType.AUDIO));
                    // An EXTINF title applies to one entry only; entries without one fall back to
                    // the section track's title.
                    entryTitle = title;
                }
            }
        }

        /** Null when adding the tracks failed. */
        public Playlist build() {
            if (hasFailed()) {
                return null;
            }
            // A cancelled build is not FAILED, so it still returns a list with the tracks added
            // before the cancel.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            // Example: id "Audio526423/playlist_934587_794332_526423" with no folder set gives
            // folder "Audio526423". A folder that was set, a null id or an id without '/' leaves
            // folder as it is, possibly null.
            playlist.folder = folder != null || id == null || id.indexOf('/') < 0 ? folder : id.substring(0, id.lastIndexOf('/'));
            playlist.sourceClassName = sourceClassName;
            playlist.loadMode = loadMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.fileImage = fileImage;
            playlist.androidResourceImage = androidResourceImage;
            playlist.subtitle = subtitle;
            playlist.extras = extras;
            playlist.soundType = soundType;
            // The playlist's age starts here; PlaylistFile carries this time through save and load
            // unchanged.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    /** A playlist saved as JSON in the app's files dir, with the time its tracks were built. */
    public static class PlaylistFile extends Task {
        /**
         * The build time of the saved list, not the time the file was written.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * For load; save needs a playlist, given through the other constructor.
         */
        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            boolean done = false;
            try {
                // A missing file or a read error leaves done false, so finally ends the task as
                // FAILED before the exception reaches the caller.
                JSONObject json = new JSONObject(read(context.openFileInput(fileName)));
                playlist = fromJson(json);
                timestamp = playlist.timestamp;
                done = true;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException with the cause attached, so callers
                // handle a single exception type.
                throw new IOException("Unreadable playlist " + fileName, e);
            } finally {
                end(done);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            boolean done = false;
            try {
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match read; the stream is closed even when the write
                    // fails.
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + fileName, e);
            } finally {
                end(done);
            }
        }

        /**
         * Enums are put as objects and written as their names, which valueOf reads back.
         * JSONObject.put removes a key whose value is null, so null fields leave no key and
         * optString(…, null) restores them as null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.trackType.name()));
            }
            return new JSONObject().put("tracks", tracks).put("timestamp", p.timestamp)
                    .put("id", p.id).put("title", p.title).put("folder", p.folder).put("sourceClassName", p.sourceClassName)
                    .put("loadMode", p.loadMode).put("playMode", p.playMode).put("repeatMode", p.repeatMode)
                    .put("description", p.description).put("author", p.author).put("category", p.category).put("image", p.image)
                    .put("fileImage", p.fileImage).put("androidResourceImage", p.androidResourceImage).put("subtitle", p.subtitle)
                    .put("extras", p.extras).put("soundType", p.soundType);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, url, type, timestamp, playMode and repeatMode must be present, or a getter
            // throws JSONException; every other key may be missing.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.sourceClassName = json.optString("sourceClassName", null);
            // loadMode is checked with has because save leaves the key out when loadMode is null.
            p.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
            p.playMode = PlayMode.valueOf(json.getString("playMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.image = json.optString("image", null);
            p.fileImage = json.optString("fileImage", null);
            p.androidResourceImage = json.optInt("androidResourceImage");
            p.subtitle = json.optString("subtitle", null);
            p.extras = json.optString("extras", null);
            p.soundType = json.optString("soundType", null);
            return p;
        }
    }
}
