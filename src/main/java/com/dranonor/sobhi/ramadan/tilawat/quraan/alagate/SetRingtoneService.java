/*
 * Handles each request on IntentService's worker thread, one after another. onHandleIntent reads
 * the item, asset folder and sound type from the intent, and copy writes the track into the public
 * directory chosen by the type. The copy's path then goes into a new MediaStore audio row, flagged
 * as a ringtone, notification or alarm, and that row's content URI becomes the system default for
 * the type. The result goes out as a local broadcast with no extras, so receivers learn only
 * whether the request succeeded or failed.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, a file or an http(s) URL) into the shared Ringtones, Notifications or
 * Alarms folder, registers it with MediaStore and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions are prefixed with the full class name to keep them apart
     * from other components' names.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action and changes only after the default is set. Any exception,
        // or a refused insert, therefore still ends in an ERROR broadcast.
        String action = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without this extra the track becomes the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copy(item, folder, type);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Falls back to the copy's file name, which is the last path segment of the item's
            // URL.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            // Guessed from the file extension alone; the file's bytes are not read.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // One flag per type: TYPE_ALARM sets only IS_ALARM, and so on. A type that is none of
            // the three sets none of the flags.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A row left by an earlier copy to the same path would refuse the insert.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            // insert returns null when the provider refuses the row. The action then stays ERROR
            // and no default is changed.
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                // If this throws, the catch below sends ERROR, and the MediaStore row just
                // inserted stays.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            // Only logged; callers learn the outcome from the broadcast below.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder of the sound type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders. Any other type value, including
        // TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored. If the folder cannot be made, opening the output file fails and
        // the request ends in ERROR.
        dir.mkdirs();
        // Named after the URL's last path segment, so "x/fatiha.wav" becomes "fatiha.wav". Copying
        // the same track again overwrites the earlier copy, whose MediaStore row onHandleIntent
        // deletes before inserting.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        InputStream in;
        // An asset URL is joined to the folder, so folder "sounds" and url "a.wav" open
        // "sounds/a.wav"; a null or empty folder opens the URL alone. http(s) URLs are fetched
        // over the network, and anything else is read as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
            in = new URL(item.url).openStream();
        } else {
            in = new FileInputStream(item.url);
        }
        // The nested finally blocks close the output first and then the input, even when a read or
        // write throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
