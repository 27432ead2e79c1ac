/*
 * An immutable track built through Builder, equal on all fields, hashed on uri and title, and
 * passed between components as a Parcelable. isRemote, isAsset and isDownloadable classify the uri
 * by its text alone. Built items always have album, genre and year set to ""; only parcelled ones
 * carry what was written.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, an absolute
 * file path, or a remote http(s) uri.
 */
public class AudioItem implements Parcelable {
    /**
     * Builder defaults: empty strings and FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String genre;
    public final String year;
    public final TrackType type;

    /**
     * The constant names are the values of R.array.Audio185475_track_types.
     */
    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        public TrackType type = TrackType.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        this.uri = builder.uri;
        this.title = builder.title;
        this.description = builder.description;
        this.album = "";
        this.genre = "";
        this.year = "";
        // A null type falls back to FILE, so type.name() and isLiveStream never meet null.
        this.type = builder.type != null ? builder.type : TrackType.FILE;
    }

    private AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.album = in.readString();
        this.genre = in.readString();
        this.year = in.readString();
        // Must follow writeToParcel's order; an unknown type name throws.
        this.type = TrackType.valueOf(in.readString());
    }

    /**
     * One shared item with an empty uri; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A bundled track: a relative name looked up in the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
    }

    /**
     * Only remote files can be copied into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://a/b/ " and "http://a/b" compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; null and non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(genre, other.genre) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal items share uri and title.
        return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
