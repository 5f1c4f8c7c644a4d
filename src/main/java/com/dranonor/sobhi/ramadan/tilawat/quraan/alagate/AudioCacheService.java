/*
 * Keeps one current AudioCacheMap of audio URLs, downloads those files, deletes cached files, and
 * hands the saving and loading of named cache maps to helper services. Clients send requests
 * through binder methods or onStartCommand actions. Results come back as local broadcasts that the
 * four inner receivers turn into map updates and this service's own broadcasts. Maps are shared
 * with the helpers through the static cacheMaps registry, keyed by file name. activeDownloads
 * keeps the service in the foreground; when it drops to zero the map is saved if it changed and
 * the foreground state ends.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHandle {

    /**
     * A process-wide registry that lets the saver and loader reach a map by file name. It stays
     * null until the first putCacheMap, and getCacheMap handles that case by returning null.
     * ConcurrentHashMap rejects null values, which is why putCacheMap removes the entry for a null
     * map instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * markNotFound and isMarkedNotFound keep their flags in this private SharedPreferences file,
     * under the key KEY_NOTFOUND_PREFIX followed by the cache map file name.
     */
    private static final String KEY_NOTFOUND_PREFS_FILE = "AudioCacheService";
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * The capacity passed to every AudioCacheMap this service creates, in the field initializer,
     * in onCreate and in switchCache. defaultCacheSize also returns it.
     */
    private static final int AUDIO_CACHE_DEFAULT_CACHE_SIZE = 1024;
    /**
     * Used twice: for the channel created in onCreate on Android O and later, and for the download
     * notification builder. The two must match, or on those versions the notification has no
     * channel to post to.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Sent with every download request. The text/html type below goes in the list of unacceptable
     * MIME types for the same request.
     */
    private static final String AUDIO_CACHE_ACCEPT_HEADER = "audio/*";
    private static final String AUDIO_CACHE_MIME_TYPE_TEXT_HTML = "text/html";

    // actions handled in onStartCommand
    private static final String AUDIO_CACHE_ACTION_START = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.START";
    /**
     * The onStartCommand action strings are compared with equals, so a caller must send exactly
     * these values. An action that matches none of them is ignored.
     */
    private static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.SAVE_CACHE";
    private static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.LOAD_CACHE";
    private static final String AUDIO_CACHE_ACTION_SET_ITEM = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.SET_ITEM";
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_ACTION_DELETE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.DELETE";
    /**
     * The action FileDownloaderReceiver uses to start AudioCacheUpdater when a finished download
     * belongs to a cache map other than the current one.
     */
    private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheUpdater.action.SET_DOWNLOADED";

    // broadcasts sent by this service
    private static final String AUDIO_CACHE_BROADCAST_STATUS_CHANGE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.STATUS_CHANGE";
    private static final String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String AUDIO_CACHE_BROADCAST_DOWNLOADING = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.DOWNLOADING";
    private static final String AUDIO_CACHE_BROADCAST_DOWNLOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.DOWNLOADED";
    private static final String AUDIO_CACHE_BROADCAST_DELETED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.DELETED";
    private static final String AUDIO_CACHE_BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.ERROR";
    private static final String AUDIO_CACHE_BROADCAST_LOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.LOADED";
    private static final String AUDIO_CACHE_BROADCAST_CANCELLED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_BROADCAST_SAVED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.broadcast.SAVED";

    // broadcasts received from the helper services
    private static final String AUDIO_CACHE_BROADCAST_SAVED_SAVER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_BROADCAST_CANCELLED_SAVER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_BROADCAST_ERROR_SAVER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheSaver.broadcast.ERROR";
    private static final String AUDIO_CACHE_BROADCAST_LOADED_LOADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_BROADCAST_FILE_NOT_FOUND_LOADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_BROADCAST_CANCELLED_LOADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_BROADCAST_ERROR_LOADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.ERROR";
    private static final String AUDIO_CACHE_BROADCAST_SAVED_UPDATER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIO_CACHE_BROADCAST_CANCELLED_UPDATER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_BROADCAST_ERROR_UPDATER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheUpdater.broadcast.ERROR";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.ERROR";

    // intent extras
    private static final String AUDIO_CACHE_EXTRA_STATUS = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.STATUS";
    private static final String AUDIO_CACHE_EXTRA_FILE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FILE";
    private static final String AUDIO_CACHE_EXTRA_FILENAME = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FILENAME";
    private static final String AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUDIO_CACHE_FILENAME";
    private static final String AUDIO_CACHE_EXTRA_KEY = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.KEY";
    private static final String AUDIO_CACHE_EXTRA_PATH = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PATH";
    private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI";
    private static final String AUDIO_CACHE_EXTRA_TO_PATH = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TO_PATH";
    private static final String AUDIO_CACHE_EXTRA_ACCEPT_HEADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ACCEPT_HEADER";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUTOPLAY";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUTOPLAY_INTENT";
    private static final String AUDIO_CACHE_EXTRA_TIMESTAMP = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TIMESTAMP";
    private static final String AUDIO_CACHE_EXTRA_OVERWRITE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.OVERWRITE";
    private static final String AUDIO_CACHE_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String AUDIO_CACHE_EXTRA_ERROR_MESSAGE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ERROR_MESSAGE";
    private static final String AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ONLY_IF_CHANGED";
    private static final String AUDIO_CACHE_EXTRA_MERGE_AND_DELETE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.MERGE_AND_DELETE";
    private static final String AUDIO_CACHE_EXTRA_PROGRESS_BYTES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PROGRESS_BYTES";
    private static final String AUDIO_CACHE_EXTRA_TOTAL_BYTES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TOTAL_BYTES";

    /**
     * Assigned in onCreate. Every receiver registration and every broadcast in this class goes
     * through it, so it must exist before any status change or helper result is handled.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Names the map held in cacheMap, and each download intent carries it. FileDownloaderReceiver
     * compares the name sent back with this field to decide whether a result belongs to the
     * current map. The field is empty until switchCache runs.
     */
    String currentFileName = "";
    private String savingFileName; // cache map save in progress; reset to blank after broadcast
    /**
     * Checked after every save outcome in AudioCacheSaverReceiver: a nonblank value starts a load
     * of that name and is then blanked. startLoad and the loader receiver also blank it once that
     * name is loaded.
     */
    private String queuedFileName = "";
    // cache map to load once the running save has finished
    private String loadingFileName; // cache map load in progress; reset to blank after broadcast

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The time of the most recent status change or completed load or merge. hasChangesSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, and set to savingStartTime rather than the completion time.
     * Example: a save starts at 1000, a status change happens at 1500, and the save completes at
     * 2000. lastSaveTime becomes 1000, which is below 1500, so the map still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Captured in startSave just before the saver starts. A later startSave overwrites it, so a
     * success then credits the later start time.
     */
    private long savingStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download() that are still running. Terminal results count it
     * down, and each branch clamps it at zero.
     */
    private int activeDownloads;
    private Set<String> pendingDownloads; // set when download queued, cleared in receiver
    /**
     * Exposes AUDIO_CACHE_DEFAULT_CACHE_SIZE to other code in the package.
     */
    static int defaultCacheSize() {
        return AUDIO_CACHE_DEFAULT_CACHE_SIZE;
    }
    /**
     * Called by statusListener after the status broadcast, so a client gets each change directly
     * as well as by broadcast. When the field is null, only the broadcast goes out.
     */
    private ServiceHandle.StatusListener listener;

    /**
     * Every successful download start passes through here, so the count rises in step with
     * startForeground calls. The progress updates reuse R.id.audio_download_notification, so they
     * replace this notification instead of adding a new one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service makes current, so that deletions performed inside
     * AudioCacheMap report back here. On success it sends the deleted broadcast. On failure it
     * sends an error broadcast whose message is the localized unable_to_delete_file text with the
     * file name filled in.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String path, String fileName, boolean result) {
            if (result) {
                // broadcast deleted
                broadcastDeleted(path, fileName);
            } else {
                // broadcast error
                broadcastError(path, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already set when this map is
     * built. statusListener is declared later and is still null here, which is why onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AUDIO_CACHE_DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Every map made current gets this listener, in onCreate, switchCache and the merge path. So
     * each status change on the current map updates lastChangeTime, sends the STATUS_CHANGE
     * broadcast with the status name and the URL key, and then notifies the client listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Stamping the time here is what makes hasChangesSinceSave true. That in turn lets
            // saveIfChanged write the map once downloads settle.
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            broadcastManager.sendBroadcast(new Intent()
                    .setAction(AUDIO_CACHE_BROADCAST_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AUDIO_CACHE_EXTRA_STATUS, status.name())
                    .putExtra(AUDIO_CACHE_EXTRA_FILE, key)
            );
            // call client listener
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Blank or null names are ignored. A non-null map is stored or replaces the entry for that
     * name, and a null map removes the entry. Example: putCacheMap("a", null) removes the entry
     * for "a".
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a blank name, before the registry exists, or for a name that has no entry.
     * switchCache treats null as "not loaded yet", and the merge path treats it as "nothing to
     * merge".
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for another cache map. Only SAVED fires autoplay and sends the downloaded
     * broadcast. Each of the three outcomes counts activeDownloads down, but only when the URL is
     * in pendingDownloads here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_BROADCAST_SAVED_UPDATER.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
                if (fileURL != null && fileURL.length() > 0) {
                    String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_PATH);

                    // The autoplay PendingIntent arrives as one of the download extras that were
                    // copied onto the updater intent. A CanceledException is swallowed, so a
                    // cancelled PendingIntent does not stop the downloaded broadcast that follows.
                    if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only URLs pending here count down activeDownloads. For other URLs the result
                    // is only broadcast. Example: activeDownloads is 1 and SAVED arrives for a
                    // pending URL. The count reaches 0, the map is saved if it changed, and
                    // stopForeground(true) removes the notification.
                    if (isDownloading(fileURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURL);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped once it is empty, so isDownloading fails
                                // fast. addPending creates a new set on the next download.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileURL, path);
                        --activeDownloads;
                        // The <= test followed by the reset keeps the counter from ever resting
                        // below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save starts while the service is still in the foreground, and
                            // only then is the foreground state and its notification dropped.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileURL, path);
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_CANCELLED_UPDATER.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
                if (fileURL != null && fileURL.length() > 0) {
                    if (isDownloading(fileURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_ERROR_UPDATER.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_KEY);
                if (fileURL != null && fileURL.length() > 0) {
                    if (isDownloading(fileURL)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName. startSave ignores a blank name, so nothing is
     * written before a map has been chosen through switchCache.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the downloaded broadcast, so a listener can
     * handle both with the same code.
     */
    private void broadcastAlreadyInCache(String fileURL, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fileURL)
                .putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path)
        );
    }

    /**
     * The map is dirty when a status change or a load/merge is newer than the start of the last
     * completed save.
     * Both stay 0 until set, so a fresh service reports no changes.
     */
    private boolean hasChangesSinceSave() {
        // Example: a change at 1500 and lastSaveTime at 1000 gives true. If the next save starts
        // at 1600 and succeeds, lastSaveTime becomes 1600 and this returns false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Applies results from FileDownloader. A result is handled when it names the current cache map
     * or when the current map tracks the URL. The tests for different actions are separate ifs,
     * but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

       @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME);
            // A result without a cache map name is never treated as the current map's, so it is
            // handled only when the URL is tracked.
            final boolean isSameCacheMap = (fileName != null ?
                    fileName.equals(currentFileName) : false);

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if (fileURL != null && fileURL.length() > 0) {
                    if (isSameCacheMap || cacheMap.isTracked(fileURL)) {
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
                        // set status
                        cacheMap.setStatus(fileURL, CacheItem.CacheStatus.DOWNLOADING);
                        // update pending set
                        addPending(fileURL);
                        // broadcast downloading
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction(AUDIO_CACHE_BROADCAST_DOWNLOADING)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fileURL)
                                .putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path)
                        );
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if (fileURL != null && fileURL.length() > 0) {
                    // Decides whether this result may count down activeDownloads. Example: the
                    // current map is "a", and a download started for map "b" finishes. The URL is
                    // tracked but not pending here, so the status is updated but the counter stays
                    // as it was.
                    boolean isExpected = true;
                    if (isSameCacheMap || cacheMap.isTracked(fileURL)) {
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
                        // update cache map
                        cacheMap.setLoaded(fileURL, true);
                        cacheMap.setStatus(fileURL, CacheItem.CacheStatus.DOWNLOADED);
                        // if autoplay, send autoplay intent
                        if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // expected only if same cache map or pending
                        if (!isSameCacheMap && !isDownloading(fileURL)) {
                            isExpected = false;
                        }
                        // remove from pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast downloaded
                        broadcastDownloaded(fileURL, path);
                        // decrement activeDownloads
                        if (isExpected) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A foreign map is updated through the updater even when the current map also
                    // tracked the URL and was updated above. A nonblank map name, URL and path are
                    // all required.
                    if (!isSameCacheMap) { // update other cache map
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty()
                                && fileURL != null && !fileURL.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All the download's extras are copied first, then the three below
                                // are put on top, so those explicit values replace any copies of
                                // the same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            updaterIntent.putExtra(AUDIO_CACHE_EXTRA_KEY, fileURL);
                            updaterIntent.putExtra(AUDIO_CACHE_EXTRA_PATH, path);
                            // the download's extras, autoplay included, are passed on to the updater
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates the shared notification and leaves the cache map untouched. The
            // content text is the last path segment. Example: "/files/audio/1.mp3" shows "1.mp3".
            // A backslash is used as the separator only when the path has no slash.
            if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if (fileURL != null && fileURL.length() > 0) {
                    if (isSameCacheMap || cacheMap.isTracked(fileURL)) {
                        long progress = intent.getLongExtra(AUDIO_CACHE_EXTRA_PROGRESS_BYTES, 0L);
                        long fileSize = intent.getLongExtra(AUDIO_CACHE_EXTRA_TOTAL_BYTES, 0L);
                        String path = intent.getStringExtra(AUDIO_CACHE_EXTRA_TO_PATH);
                        String contentText = "";
                        if (path != null) {
                            contentText = path;
                            int slashIndex = contentText.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = contentText.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                contentText = contentText.substring(slashIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int)fileSize, (int)progress, false)
                                .build();
                        // This posts under the same id as startForeground, so it replaces the
                        // foreground notification in place. Because the builder is shared, this
                        // content text remains for the next build.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if (fileURL != null && fileURL.length() > 0) {
                    // The CANCELLED status is always applied to a tracked URL. The pending set and
                    // the counter change only for results from the current map or for URLs pending
                    // here, the same rule the error branch uses.
                    if (isSameCacheMap || cacheMap.isTracked(fileURL)) {
                        // update cache map
                        cacheMap.setStatus(fileURL, CacheItem.CacheStatus.CANCELLED);
                        // update pending set and activeDownloads
                        if (isSameCacheMap || isDownloading(fileURL)) {
                            // remove from pending set
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
                if (fileURL != null && fileURL.length() > 0) {
                    if (isSameCacheMap || cacheMap.isTracked(fileURL)) {
                        // update cache map
                        cacheMap.setStatus(fileURL, CacheItem.CacheStatus.ERROR);
                        // broadcast error: the message is sent in the FILE extra
                        String errorMessage = intent.getStringExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction(AUDIO_CACHE_BROADCAST_ERROR)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(AUDIO_CACHE_EXTRA_FILE, errorMessage)
                            );
                        } else {
                            // The fallback broadcast carries an empty FILE extra. broadcastError
                            // with two arguments instead puts the message in ERROR_MESSAGE and the
                            // URL in FILE, so listeners must read both layouts.
                            broadcastError();
                        }
                        // check if expected
                        if (isSameCacheMap || isDownloading(fileURL)) {
                            // remove from pending set
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fileURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on a result whose file name equals savingFileName, so results from an earlier save
     * that has since been superseded are ignored. Every outcome blanks savingFileName, which lets
     * startSave run again for that name. Only SAVED moves lastSaveTime, so a cancelled or failed
     * save leaves the map counted as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_BROADCAST_SAVED_SAVER.equals(action)) {
                // check savingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is set when the save completes, to the time it started, so a
                    // change made while it ran still counts for hasChangesSinceSave.
                    lastSaveTime = savingStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction(AUDIO_CACHE_BROADCAST_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName)
                    );
                    // savingFileName is blanked before the queued load starts, so the service is
                    // no longer marked as saving while that load begins.
                    savingFileName = "";
                    // if queued cache map change, reload
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_CANCELLED_SAVER.equals(action)) {
                // check savingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // if queued cache map change, reload
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_ERROR_SAVER.equals(action)) {
                // check savingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // if queued cache map change, reload
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name without a flag. The name must not be null, because
     * length() is called on it.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_NOTFOUND_PREFS_FILE, MODE_PRIVATE);
            if (sharedPrefs != null) {
                result = sharedPrefs.getBoolean(KEY_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply() writes the flag in the background. This class only ever writes true, so once set, a
     * name stays marked.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_NOTFOUND_PREFS_FILE, MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the loader's results in two modes, chosen by the MERGE_AND_DELETE extra. In merge
     * mode, a map the loader placed in the registry under another name absorbs the current map,
     * becomes current, and has its file deleted and its name marked not found. In normal mode, a
     * load of currentFileName is adopted through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_BROADCAST_LOADED_LOADER.equals(action)) {
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                        // Nothing happens in merge mode when the loader left no map under that
                        // name, or when the name is the current one.
                        AudioCacheMap loadedMap = getCacheMap(fileName);
                        if (loadedMap != null) {
                            // replace cacheMap and update callbacks
                            loadedMap.deleteCallback = deleteCallback;
                            loadedMap.statusListener = statusListener;
                            if (loadedMap != cacheMap) {
                                if (cacheMap != null) {
                                    // The loaded map receives the current map's entries, and the
                                    // merged result then becomes current.
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                            }
                            // The merged map is registered under the current name so the next save
                            // writes it. A blank currentFileName makes putCacheMap ignore this
                            // call.
                            putCacheMap(currentFileName, cacheMap);
                            // delete file
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // delete the merged file; the result is ignored
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                }).execute(path);
                            }
                            // mark as not found in shared preferences
                            markNotFound(AudioCacheService.this, fileName);
                            // remove map from cacheMaps and update lastChangeTime
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast loaded
                            broadcastLoaded(fileName);
                        }
                    }
                } else {
                    if (fileName != null && fileName.length() > 0
                            && fileName.equals(currentFileName)) {
                        // Normal mode accepts only a result for the current name; loadingFileName
                        // is not compared. With keepOld true, the registry entry takes in the
                        // current map's entries unless it is the same object. loadingFileName is
                        // blanked after the broadcast.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast loaded
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_CANCELLED_LOADER.equals(action)) {
                // check loadingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                // The cancelled broadcast is the same one a cancelled save sends, so a listener
                // can tell the two apart only by the file name.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if (AUDIO_CACHE_BROADCAST_FILE_NOT_FOUND_LOADER.equals(action)) {
                // check loadingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                // In merge mode a missing file is only recorded as not found, and no error is
                // broadcast. In normal mode an error is broadcast only for the load in progress.
                if (intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_BROADCAST_ERROR_LOADER.equals(action)) {
                // check loadingFileName
                String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
                // Errors in merge mode are dropped; only an error for the load in progress is
                // broadcast.
                if (!intent.getBooleanExtra(AUDIO_CACHE_EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A request for the name already being saved is dropped until the saver reports back. A
     * different name replaces savingFileName, so the result of the earlier save is then ignored by
     * the saver receiver. The saver intent carries only the file name, which is why the map is
     * registered first.
     */
    final private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // put into cacheMaps so saver will find
                AudioCacheService.putCacheMap(fileName, cacheMap);
                intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under whatever name is given. A blank name is ignored by startSave.
     */
    final void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * This and the setters below delegate to the current map, and they do nothing after onDestroy
     * has set cacheMap to null.
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * A name with no registry entry gets a fresh empty map, which is registered and loaded;
     * keepOld has no effect then, and the old entries are not carried over. A registered map gets
     * this service's callbacks and, when keepOld is set and it is a different object, takes in the
     * current map's entries. Example: switchCache("b", false) with "b" registered makes "b"
     * current without merging.
     */
    final void switchCache(String fileName, boolean keepOld) {
        AudioCacheMap nextCacheMap = getCacheMap(fileName);
        if (nextCacheMap == null) {
            cacheMap = new AudioCacheMap(AUDIO_CACHE_DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            nextCacheMap.deleteCallback = deleteCallback;
            nextCacheMap.statusListener = statusListener;
            if (keepOld && cacheMap != null && nextCacheMap != cacheMap) {
                nextCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = nextCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * True only when the URL is in the pending set. Any null input, or an empty pending set, gives
     * false.
     */
    final boolean isDownloading(String fileURL) {
        return (pendingDownloads != null && fileURL != null
                && pendingDownloads.contains(fileURL)
        );
    }

    /**
     * This broadcast and the deleted broadcast below both use the FROM_URI and TO_PATH extras.
     */
    final void broadcastDownloaded(String fileURL, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fileURL)
                .putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path)
        );
    }

    final void broadcastDeleted(String fileURL, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fileURL)
                .putExtra(AUDIO_CACHE_EXTRA_TO_PATH, path)
        );
    }

    final void broadcastError(String fileURL, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_ERROR_MESSAGE, errorMessage)
                .putExtra(AUDIO_CACHE_EXTRA_FILE, fileURL)
        );
    }

    /**
     * Sent when no message is available. The FILE extra is present but empty.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FILE, "")
        );
    }

    /**
     * Sent for both a cancelled save and a cancelled load.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName)
        );
    }

    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(AUDIO_CACHE_BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName)
        );
    }

    /**
     * Same duplicate rule as startSave: a request for the name already loading is dropped. The
     * loader starts with startService, not as a foreground service, and receives only the file
     * name.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AUDIO_CACHE_EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Creates the set on demand after it has been dropped. Adding a URL that is already present
     * changes nothing.
     */
    private void addPending(String fileURL) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileURL);
    }

    /**
     * Built once and then reused, so every later build keeps the title, icon and flags set here
     * plus the most recent content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * When the map is gone, as after onDestroy, this returns CacheItem.empty(). The getters that
     * follow return false or an empty string in the same case.
     */
    public final CacheItem getItem(String fileURL) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileURL);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fileURL) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fileURL);
        }
        return false;
    }

    public final boolean isCached(String fileURL) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileURL);
        }
        return false;
    }

    public final String getFilePath(String fileURL) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fileURL);
        }
        return "";
    }

    public final String getFileName(String fileURL) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fileURL);
        }
        return "";
    }

    public final void setLoaded(String fileURL, boolean isLoaded) {
        if (cacheMap != null) {
            cacheMap.setLoaded(fileURL, isLoaded);
        }
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Returns true whenever the request is accepted: a nonblank URL, an available network, and a
     * cached item. That holds even when the stored path is blank and nothing is deleted. If the
     * file is present it is deleted in the background and the outcome is broadcast. If it is
     * already absent the item is reset with no broadcast.
     */
    public final boolean delete(String fileURL) {
        if (cacheMap != null) {
            if (fileURL != null && fileURL.length() > 0
                    && NetworkUtils.isNetworkAvailable()
                    && cacheMap.isCached(fileURL)) {
                String path = cacheMap.getFilePath(fileURL);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The result may come after onDestroy has cleared cacheMap, so it updates
                        // the map the file was deleted from.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // update cache map
                                    map.setLoaded(fileURL, false);
                                    map.setStatus(fileURL, CacheItem.CacheStatus.READY);
                                    // broadcast success
                                    broadcastDeleted(fileURL, path);
                                } else {
                                    // broadcast error
                                    broadcastError(
                                            fileURL,
                                            getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        }).execute(path);
                    } else {
                        // file wasn't even there: quietly update status
                        cacheMap.setLoaded(fileURL, false);
                        cacheMap.setStatus(fileURL, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean download(String fileURL) {
        return download(
                fileURL,
                false,
                false,
                null
        );
    }

    /**
     * Returns true when the URL is already pending, when it is cached and the file exists, or when
     * the downloader was started. It returns false with no map, with a blank URL, or with no
     * network. A cached item whose file is missing falls through and is downloaded again.
     */
    public final boolean download(
            String fileURL,
            boolean overwrite,
            boolean isAutoplay,
            PendingIntent autoplayIntent
    ) {
        if (isDownloading(fileURL)) {
            // okay: already downloading
            return true;
        }
        // Only a call that starts the downloader increments activeDownloads. The counter falls
        // back through the terminal receiver branches, which clamp it at zero before stopping
        // foreground.
        if (cacheMap != null
                && fileURL != null && fileURL.length() > 0) {
            if (!overwrite && cacheMap.isCached(fileURL)) {
                String path = cacheMap.getFilePath(fileURL);
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(fileURL, CacheItem.CacheStatus.READY);
                    // broadcast already in cache
                    broadcastAlreadyInCache(fileURL, path);
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                // The service enters the foreground before the downloader starts, with empty
                // content text until the first progress update arrives.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(fileURL, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked; the call also succeeds in effect when the
                // directory already exists.
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The temp path is stored on the item before the downloader starts.
                String tempPath = cacheMap.getTempPath(fileURL);
                cacheMap.setTempPath(fileURL, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, fileURL);
                intent.putExtra(AUDIO_CACHE_EXTRA_TO_PATH, cacheMap.getFilePath(fileURL));
                intent.putExtra(AUDIO_CACHE_EXTRA_ACCEPT_HEADER, AUDIO_CACHE_ACCEPT_HEADER);
                intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, isAutoplay);
                // Carries the current map name so results can be matched to it. If the map changes
                // before the result arrives, the result is treated as foreign and passed on to the
                // updater.
                intent.putExtra(AUDIO_CACHE_EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(AUDIO_CACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives OVERWRITE false here. The overwrite argument only
                // controls whether the cached-file shortcut above is skipped.
                intent.putExtra(AUDIO_CACHE_EXTRA_OVERWRITE, false);
                ArrayList<String> blacklistedMIMETypes = new ArrayList<String>();
                blacklistedMIMETypes.add(AUDIO_CACHE_MIME_TYPE_TEXT_HTML);
                intent.putStringArrayListExtra(AUDIO_CACHE_EXTRA_UNACCEPTABLE_MIME_TYPES, blacklistedMIMETypes);
                startService(intent);
                // The URL becomes pending only after startService returns, and from then on a
                // repeated call returns true at once.
                addPending(fileURL);
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true means a client that binds again is delivered to onRebind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // tell Android to use onRebind in future if any new clients connect
        return true;
    }

    /**
     * broadcastManager is assigned first because the status listener and every receiver
     * registration below depend on it. Android O and later need the notification channel before
     * the foreground notification is posted. Each receiver is registered only while its field is
     * null. The saver and loader registrations also blank savingFileName and loadingFileName.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // initialize cacheMap
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AUDIO_CACHE_DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // register receiver
            IntentFilter intentFilter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // register receiver
            IntentFilter intentFilter = new IntentFilter(AUDIO_CACHE_BROADCAST_SAVED_SAVER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_CANCELLED_SAVER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_ERROR_SAVER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // register receiver
            IntentFilter intentFilter = new IntentFilter(AUDIO_CACHE_BROADCAST_LOADED_LOADER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_FILE_NOT_FOUND_LOADER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_CANCELLED_LOADER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_ERROR_LOADER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // register receiver
            IntentFilter intentFilter = new IntentFilter(AUDIO_CACHE_BROADCAST_SAVED_UPDATER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_CANCELLED_UPDATER);
            intentFilter.addAction(AUDIO_CACHE_BROADCAST_ERROR_UPDATER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy(){
        // The receivers are unregistered first, so helper results that arrive after this point are
        // not handled.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, because startSave needs the map. savingFileName was
        // just blanked above, so this save starts even if a save of the same name was still
        // running.
        saveIfChanged();
        if (cacheMap != null) {
            // The callbacks are detached because the map can outlive the service in the static
            // registry. Without this, it would call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the superclass; no cached state is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null, since equals is called on the action. SAVE_CACHE
     * and LOAD_CACHE fall back to currentFileName when no name is given. Example: SAVE_CACHE with
     * ONLY_IF_CHANGED true and no changes since the last save does nothing. START and SET_ITEM
     * only ensure the service is created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AUDIO_CACHE_ACTION_START)) {
            // nothing to do
        } else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
            // onStartCommand: SAVE_CACHE
            String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra(AUDIO_CACHE_EXTRA_ONLY_IF_CHANGED, false)
                    || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
            // onStartCommand: LOAD_CACHE
            String fileName = intent.getStringExtra(AUDIO_CACHE_EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoad(fileName);
        } else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
            // onStartCommand: DOWNLOAD
            String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(
                    AUDIO_CACHE_EXTRA_OVERWRITE, false
            );
            boolean isAutoplay = intent.getBooleanExtra(
                    AUDIO_CACHE_EXTRA_AUTOPLAY, false
            );
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT);
            download(
                    fileURL,
                    overwrite,
                    isAutoplay,
                    autoplayIntent
            );
        } else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
            String fileURL = intent.getStringExtra(AUDIO_CACHE_EXTRA_FROM_URI);
            delete(fileURL);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        // Pending downloads and unsaved changes are then not resumed here.
        return Service.START_NOT_STICKY;
    }

    /**
     * Only defers to the superclass; the service state is left as it is when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
