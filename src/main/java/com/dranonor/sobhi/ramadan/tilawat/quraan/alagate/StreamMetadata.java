package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a track info lookup found: a stream server's listener figures, or a track's tags, as text in
 * the description. empty() is the one shared "nothing found" result; callers compare by reference.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    StreamMetadata(String description) {
        this.description = description;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title of a stream, or a track's tags, one per line; never null. */
    public String getDescription() {
        return description;
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, one per line;
     * empty() when the track has none of them.
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        List<String> tags = new ArrayList<>();
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                tags.add(value.trim());
            }
        }
        if (tags.isEmpty()) {
            return EMPTY;
        }
        return new StreamMetadata(TextUtils.join(System.getProperty("line.separator"), tags));
    }
}
