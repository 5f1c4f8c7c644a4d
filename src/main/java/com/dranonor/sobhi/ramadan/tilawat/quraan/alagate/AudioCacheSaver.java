/*
 * Writes a cache map held in memory by AudioCacheService to disk. onHandleIntent looks the map up
 * by file name, serialises it with AudioCacheMap.toJson, and overwrites the app-private file of
 * that name, then broadcasts the result locally. The service goes into the foreground from
 * onCreate with the notification built by notification(Context), which AudioCacheUpdater reuses.
 * write is also called directly by AudioCacheUpdater, and its output is what AudioCacheLoader.read
 * parses.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService.getCacheMap(FILENAME) to the app file of that name, as JSON.
 * Replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service starts this with startForegroundService, so it enters the foreground at once,
     * on the channel AudioCacheService made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a name with no map in memory reports ERROR without touching the
        // file.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // FileOutputStream truncates an existing file, so the file holds only the latest JSON. The
        // try-with-resources closes the stream even when writing fails.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
    }
}
