/*
 * Holds one playlist's descriptive strings, its AudioItem list and the playback position, and
 * walks that list with next and previous in either index order or a stored shuffled order. Two
 * nested helpers produce instances: PlaylistExpandTask builds a fresh playlist from four parallel
 * arrays, and PlaylistLoadTask writes a playlist to an app-private file and reads it back, after
 * which the loading constructor copies its fields. setCurrentIndex keeps the current index -1 or
 * valid, and the shuffled order is rebuilt whenever its size no longer matches the item count.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes and, in shuffle
 * mode, the order in which the tracks are played.
 */
public class Playlist {
    /**
     * Shared by every playlist and created lazily by prepare(); unseeded, so orders differ from
     * run to run.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String version;
    /** Asset folder that holds the playlist's bundled tracks. */
    public String folder;
    /** Activity that shows the playlist. */
    public String className;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set from System.currentTimeMillis() when an expand task fills its items, and kept through
     * save and load.
     */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in shuffled play order; null until shuffle() runs. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores only -1 or a valid index, while next and
     * previous store only indexes taken from play order.
     */
    private int currentIndex = -1;

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Package-private: instances come from the nested tasks or the loading constructor.
     */
    Playlist() {
    }

    /**
     * The playlist that the task loaded from its file.
     */
    public Playlist(PlaylistLoadTask task, Context context) {
        // Precondition: task.playlist is set, either given to the task's constructor or assigned
        // when load reads the whole file; otherwise this line throws NullPointerException. The
        // items and shuffleOrder lists are shared by reference with task.playlist, not copied.
        Playlist loaded = task.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        genre = loaded.genre;
        version = loaded.version;
        folder = loaded.folder;
        className = loaded.className;
        updateMode = loaded.updateMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        timestamp = loaded.timestamp;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * The playlist is expanded from its track arrays through the playlist manager while the
     * network is available, and built in place otherwise.
     */
    public static boolean isExpandable(Context context) {
        return NetworkChecker.isAvailable();
    }

    /**
     * Makes sure the shared random source used by shuffle() exists.
     */
    public static synchronized void prepare() {
        // synchronized so that two threads calling at once create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        // A null items list counts as empty, so every index check below fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, e.g. 5 on a 5-track list, clears the selection to -1 instead of
        // being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Checking validity first means -1 never counts as current, even though currentIndex holds
        // -1 when nothing is selected.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A playlist is the same as another when both have the same id, whatever their tracks, modes
     * or current index.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are the same only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * New random play order. The current track (if any) is put first, so shuffling does not
     * interrupt it and every other track follows once.
     */
    public void shuffle() {
        prepare();
        int count = size();
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Removal is by value: with 4 tracks, current 2 and shuffled [3,2,0,1],
            // Integer.valueOf picks remove(Object), giving [3,0,1] and then [2,3,0,1]; remove(int
            // 2) would instead drop the element at position 2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Track indexes in the order they are played.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only a missing order or a size mismatch triggers a reshuffle, which puts the current
            // track first again; the order's contents are not checked.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is built fresh on every call and is just 0 to size-1.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ended is repeated
     * with ONE_TRACK. Past the last track, ALL_TRACKS and a manual step wrap to the first one,
     * while a track that ended with OFF or ONE_TRACK gives -1 and leaves the current index alone.
     * With no current track the first one in play order is chosen.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Repeat-one applies only to natural track ends; a manual skip under ONE_TRACK moves on
        // like OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position becomes 0 and the first track in
        // play order is chosen; with order [2,3,0,1] and current 0, position is 3 and the next
        // track is 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example with 3 tracks in sequence, current 2 and OFF: TRACK_ENDED returns -1 and
            // keeps index 2, while MANUAL returns 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first one to the last, and returns its
     * index.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1 and position -2, which wraps to the last track in
        // play order; previous ignores the repeat mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four track arrays. The folder of the bundled tracks is the
     * playlist id.
     */
    public static class PlaylistExpandTask {
        public String id;
        public String name;
        public String description;
        public String author;
        public String genre;
        public String version;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * volatile so that a cancel() from another thread is seen by the addTracks loop, which
         * rereads it before each item.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * The playlist is named after the activity that shows it.
         */
        public PlaylistExpandTask(Context context) {
            // Without an Activity or a title, name stays null, and build copies that null into
            // both name and title.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                this.name = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpandTask(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item per index of the four parallel arrays; the arrays must all be there and of
         * equal length, otherwise items stays null. Each type must be a TrackType name.
         */
        public PlaylistExpandTask addTracks(String[] urls, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // Cleared first so a failed length check leaves null instead of a previous call's
            // tracks.
            items = null;
            if (urls != null && titles != null && descriptions != null && types != null
                    && urls.length == titles.length && urls.length == descriptions.length && urls.length == types.length) {
                items = new ArrayList<>(urls.length);
                for (int i = 0; i < urls.length; i++) {
                    if (state == ExpandState.CANCELLED) {
                        // A cancel keeps the partly filled items and leaves state CANCELLED;
                        // timestamp is not set on this path.
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = urls[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for null; either escapes addTracks with state still
                    // RUNNING.
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Also reached when the arrays were rejected, so DONE does not imply that items is
            // non-null.
            timestamp = System.currentTimeMillis();
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.version = version;
            playlist.folder = id;
            playlist.className = className;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // Copies the list, so later changes to the task's items do not reach the playlist;
            // null items build an empty playlist.
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new playlist has no current index yet, so shuffle puts no track first.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's private files.
     */
    public static class PlaylistLoadTask {
        /**
         * MAGIC and FORMAT head the file; load rejects any file whose first two ints differ, so a
         * change to the layout below needs a new FORMAT value.
         */
        private static final int MAGIC = 0x504c5354;
        private static final int FORMAT = 1;

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, read back by load. */
        public long savedTimeMillis;
        /**
         * Either the playlist given to the constructor or the one load produced; load assigns it
         * only after reading the whole file.
         */
        Playlist playlist;

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        public PlaylistLoadTask() {
        }

        public PlaylistLoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Layout: magic, format, save time, nine nullable strings, three enum names, timestamp,
         * current index, item count and items, then the shuffle order length (-1 for none) and its
         * indexes; load reads the same sequence, so both methods must change together. The stream
         * is not closed here.
         */
        public void save(DataOutputStream out) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeLong(savedTimeMillis);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.author);
            writeString(out, playlist.genre);
            writeString(out, playlist.version);
            writeString(out, playlist.folder);
            writeString(out, playlist.className);
            out.writeUTF(playlist.updateMode.name());
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeLong(playlist.timestamp);
            // Written as stored, possibly -1; load passes it through setCurrentIndex, which turns
            // an index beyond the saved items into -1.
            out.writeInt(playlist.currentIndex);
            out.writeInt(playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
            }
            List<Integer> order = playlist.shuffleOrder;
            // -1 marks "never shuffled", so load restores null instead of an empty list.
            out.writeInt(order != null ? order.size() : -1);
            if (order != null) {
                for (Integer index : order) {
                    out.writeInt(index);
                }
            }
        }

        /**
         * Reads the playlist that save wrote to fileName. A missing file throws
         * FileNotFoundException, a file of another format ends in state ERROR and a cancel ends
         * the read early.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // openFileInput throws FileNotFoundException before the try, so the state stays
            // RUNNING in that case.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // The || short-circuits: a wrong magic number is rejected without reading the
                // format int.
                if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
                    state = LoadState.ERROR;
                    return;
                }
                savedTimeMillis = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.title = readString(in);
                loaded.description = readString(in);
                loaded.author = readString(in);
                loaded.genre = readString(in);
                loaded.version = readString(in);
                loaded.folder = readString(in);
                loaded.className = readString(in);
                // A truncated file throws EOFException and an unknown enum name
                // IllegalArgumentException; both leave load with state RUNNING, and the finally
                // still closes the stream.
                loaded.updateMode = UpdateMode.valueOf(in.readUTF());
                loaded.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                loaded.repeatMode = RepeatMode.valueOf(in.readUTF());
                loaded.timestamp = in.readLong();
                int current = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel between items returns without assigning playlist, so the task keeps
                    // its previous one.
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = readString(in);
                    builder.title = readString(in);
                    builder.description = readString(in);
                    builder.type = AudioItem.TrackType.valueOf(in.readUTF());
                    loaded.items.add(builder.build());
                }
                // Set only after the items are in, since setCurrentIndex checks the index against
                // the item count.
                loaded.setCurrentIndex(current);
                int orderSize = in.readInt();
                if (orderSize >= 0) {
                    loaded.shuffleOrder = new ArrayList<>(orderSize);
                    for (int i = 0; i < orderSize; i++) {
                        loaded.shuffleOrder.add(in.readInt());
                    }
                }
                playlist = loaded;
                // A cancel that arrives after the last item still assigns playlist; the state then
                // stays CANCELLED instead of DONE.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } finally {
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A presence flag before each string lets null survive the round trip, which writeUTF
            // alone cannot encode; a string whose modified UTF-8 form exceeds 65535 bytes throws
            // UTFDataFormatException.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
