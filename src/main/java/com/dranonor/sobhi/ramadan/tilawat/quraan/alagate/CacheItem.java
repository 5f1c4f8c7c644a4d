package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, its status, whether
 * the file is loaded (present on storage) and the download progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The loaded flag: the file is on storage. */
    public boolean keep;
    public int progress;
    String tempPath = "";

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A fresh item that belongs to no map, for URLs that are not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
