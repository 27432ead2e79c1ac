/*
 * Immutable holder of six optional string tags, created only through its Builder, whose chained
 * setters collect values and whose build() copies them into final fields.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * The tags read from one audio file. Any tag may be null when the file has none.
 */
public final class MediaMetadata {
    /**
     * All six fields are null here; empty() returns this one object, so "nothing could be read" is
     * told apart by identity from a file whose tags all happened to be null.
     */
    private static final MediaMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * Length in milliseconds, as the retriever reports it.
     */
    public final String duration;
    public final String genre;

    private MediaMetadata(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        // Kept as text, so a caller parses it: "215000" is 3 minutes 35 seconds.
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /**
     * One shared instance meaning nothing could be read; compare by reference.
     */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * build several and later setter calls do not change instances already built.
         */
        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
