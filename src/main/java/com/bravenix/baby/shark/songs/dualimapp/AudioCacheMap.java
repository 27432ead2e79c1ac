/*
 * Implements CacheStore over per-uri CacheItem records. Getters never add entries and fall back to
 * CacheItem.empty(); setters create entries through item(). Most methods synchronize on the map,
 * and the listener is called inside that lock on the thread doing the setting. The file form and
 * the parcel form both write a count and then the same six fields per entry in the same order.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by track uri. A setter on an unknown uri adds its entry; setting a status
 * reports it to the listener. It travels in intents as a Parcelable and is kept in a file through
 * writeTo and readFrom. The listener is neither parcelled nor written.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so files and parcels list entries in the order their uris were
     * first set, and reading rebuilds that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    /**
     * Not synchronized itself. Callers hold the lock, except readFrom and createFromParcel, which
     * fill a new map no other thread has seen.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri adds no entry, so hasItem stays false after it.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The tracks are kept in the app's cache folder on external storage; "" when it is not mounted.
     */
    @Override
    public String getCacheDirectory() {
        // Needs AndromoApplication's onCreate to have run.
        File dir = AndromoApplication.getInstance().getExternalCacheDir();
        return dir != null ? new File(dir, "audio").getPath() : "";
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    @Override
    public void setItemStatusDelayed(final String uri, int delayMillis, final CacheItem.Status status) {
        // The status is applied on the main thread after the delay, so the listener then runs on
        // the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setItemStatus(uri, status);
            }
        }, delayMillis);
    }

    @Override
    public synchronized void setItemStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        // A null path is stored as "", so getFileName and writeUTF never meet null from here.
        item(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setItemComplete(String uri, boolean complete) {
        item(uri).downloaded = complete;
    }

    @Override
    public synchronized void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getCacheItem(uri).path;
    }

    @Override
    public synchronized String getFileName(String uri) {
        String path = getFilePath(uri);
        // For example, "/x/audio/ab_song.mp3" gives "ab_song.mp3", and no path gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path in the cache folder named after the uri's last segment, prefixed with the uri's hash
     * so that tracks of the same name from different places do not share a file.
     */
    @Override
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "track";
        }
        // toHexString prints negative hashes as eight unsigned hex digits. For example, "My
        // Song!.mp3" becomes "<hex>_My_Song_.mp3".
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * The layout is int count, then for each entry: uri, path, size, position, downloaded and
     * status name. writeUTF throws for a string over 65535 encoded bytes.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeInt(item.position);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    /**
     * Not synchronized, since the map is new. Reads must follow writeTo's order exactly.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // A uri repeated in the stream overwrites the same entry.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.position = in.readInt();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeInt(item.position);
            // Stored as 1 or 0; any nonzero value reads back as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    /**
     * Must read the fields in writeToParcel's order; an unknown status name throws in valueOf.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.size = source.readInt();
                item.position = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.status = CacheItem.Status.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
