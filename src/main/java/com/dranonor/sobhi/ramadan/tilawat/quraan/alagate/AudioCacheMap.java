package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URL, least recently used first. Past its size the eldest entry goes, its file
 * is deleted and the deletion reported to deleteCallback. Every status change is reported to
 * statusListener. The service, its helper services and CacheSyncTask use a map from different
 * threads, so access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String path, String fileName, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public ServiceHandle.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (size() <= maxSize) {
                        return false;
                    }
                    File file = new File(getDirectory(), eldest.getValue().fileName);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if (deleteCallback != null) {
                            deleteCallback.onDeleted(file.getPath(), file.getName(), result);
                        }
                    }
                    return true;
                }
            };

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache lives on external storage, in the app's own folder there.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
    }

    /**
     * The file name is fixed from the URL, so every map names a URL's file alike: a hash of the
     * URL, then its last path segment.
     */
    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        if (item != null) {
            return item.fileName;
        }
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public String getFilePath(String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        return item != null && item.tempPath.length() > 0 ? item.tempPath : getFilePath(url) + ".tmp";
    }

    public synchronized void setTempPath(String url, String path) {
        itemFor(url).tempPath = path;
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(getFileName(url));
            items.put(url, item);
        }
        return item;
    }

    /**
     * Returns the entry itself, or an empty item for a URL that is not tracked.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus statusOf(String url) {
        return getItem(url).status;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * True when a downloaded file is recorded: loaded, or marked DOWNLOADED.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && (item.keep || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    public synchronized void setLoaded(String url, boolean isLoaded) {
        itemFor(url).keep = isLoaded;
    }

    public synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    public synchronized void setStatus(String url, int progress, CacheItem.CacheStatus status) {
        itemFor(url).progress = progress;
        setStatus(url, status);
    }

    public synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Folds the other map's entries in; they win over entries of the same URL here.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("keep", item.keep)
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("fileName"));
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.keep = object.getBoolean("keep");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("url"), item);
        }
        return map;
    }
}
