package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor, the play order for shuffle, and the repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    public String playlistId;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String name;
    public String folder;
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int options;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffling: a permutation of the item indexes. */
    public List<Integer> order = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        language = json.optString("language", null);
        name = json.optString("name", null);
        folder = json.optString("folder", null);
        className = json.optString("className", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        options = json.optInt("options");
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            AudioItem item = new AudioItem(jsonItem.optString("title", null), jsonItem.optString("url", null),
                    jsonItem.optString("description", null),
                    AudioItem.TrackType.valueOf(jsonItem.optString("trackType", AudioItem.TrackType.FILE.name())));
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            items.add(item);
        }
        JSONArray jsonOrder = json.optJSONArray("order");
        for (int i = 0; jsonOrder != null && i < jsonOrder.length(); i++) {
            order.add(jsonOrder.optInt(i));
        }
    }

    /**
     * Makes sure the shuffle source exists.
     */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen of this context has saved its playlist, as "ClassName_playlist.json" in the
     * app's files.
     */
    public static boolean hasSaved(Context context) {
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /**
     * An index is usable when it holds a track that has a URL to play.
     */
    public boolean canUse(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.hasUrl();
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Same playlist when the ids agree.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.areEqual(playlistId, other.playlistId);
    }

    /**
     * While shuffling, a play order that does not cover the items is drawn again.
     */
    public void regenerateIfNeeded() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != size())) {
            init();
            order = new ArrayList<>();
            for (int i = 0; i < size(); i++) {
                order.add(i);
            }
            Collections.shuffle(order, random);
        }
    }

    /**
     * Moves to the next track in play order. Returns false, leaving the cursor, when a finished track was the
     * last one and repeat is off; a finished track repeats itself under ONE_TRACK; otherwise the end wraps.
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int positionOf(int index) {
        regenerateIfNeeded();
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds a playlist from the resource arrays of tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState { FIXED, PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public String className;
        public String title;
        public String description;
        public String author;
        public String category;
        public String language;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ExpandState expandState = ExpandState.PENDING;
        public volatile ExpandState state = ExpandState.PENDING;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The playlist takes the title of the activity it is built for.
         */
        public PlaylistExpander(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * The arrays run in parallel; each track type is an AudioItem.TrackType name.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.name = key != null ? key.substring(key.lastIndexOf('/') + 1) : null;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            playlist.regenerateIfNeeded();
            state = ExpandState.DONE;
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
     * A playlist saved as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved. */
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when nothing is saved under name
         */
        public void load(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestampMillis = json.getLong("timestampMillis");
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String name) throws IOException {
            try {
                JSONObject json = new JSONObject()
                        .put("playlistId", playlist.playlistId)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("language", playlist.language)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("className", playlist.className)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("expandMode", playlist.expandMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("options", playlist.options)
                        .put("order", new JSONArray(playlist.order));
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject()
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                timestampMillis = System.currentTimeMillis();
                json.put("items", jsonItems).put("timestampMillis", timestampMillis);
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
