/*
 * A playlist track as a parcelable value: title, tag fields, URL, description, and a TrackType
 * that decides how the player and the cache treat it. equals compares every field, while hashCode
 * uses only the URL; the two agree because equal items have equal URLs. isSameItem adds a looser
 * match on normalised URLs, which AudioService uses to tell whether a paused track is the one
 * asked for. writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track types are named by the Audio523441_track_types array.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        /** A file under assets/, in the playlist's folder. */
        ASSET,
        /** A remote audio file, streamed or downloaded into the cache. */
        FILE,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() hands out this one shared instance each time; it has no URL, so hasUrl is false for
     * it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType trackType;

    public AudioItem(String title, String url, String description, TrackType trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files are downloaded into the cache; assets and live streams are not.
     */
    public boolean isCacheable() {
        return trackType == TrackType.FILE && hasUrl()
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Both present and equal, or both pointing at the same URL.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && (a.equals(b)
                || (a.url != null && b.url != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url))));
    }

    /**
     * Trims white space and a trailing slash, so "http://h/a/ " and "http://h/a" compare equal.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(title, item.title) && ObjectUtils.areEqual(artist, item.artist)
                && ObjectUtils.areEqual(album, item.album) && ObjectUtils.areEqual(year, item.year)
                && ObjectUtils.areEqual(url, item.url) && ObjectUtils.areEqual(description, item.description)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // name() is called on trackType, so an item written to a parcel needs a track type;
        // CREATOR reads it back with TrackType.valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so the three reads take url, description and
            // track type in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
