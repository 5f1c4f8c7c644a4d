/*
 * Loads a saved cache map on an IntentService worker thread. onHandleIntent reads the named
 * app-private file, parses it with AudioCacheMap.fromJson, and stores the map through
 * AudioCacheService.putCacheMap under the same file name. The outcome returns as a local broadcast
 * whose action tells success, a missing file, or a read or parse error. The broadcast carries the
 * request's own extras so the receiver can match it to its request. AudioCacheSaver writes the
 * format read here.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a map and stores it with AudioCacheService.putCacheMap. Replies
 * LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // putCacheMap is reached only when read returns, so a failed load stores nothing.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // A missing file reports length 0, and the FileInputStream below then throws
        // FileNotFoundException, which gives FILE_NOT_FOUND.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
    }
}
