package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a temp file beside it. Each reply broadcast carries the
 * request's extras, which AudioCacheService's FileDownloaderReceiver reads back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TOTAL_BYTES";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URL to the time of its latest cancel. A download requested at or before that time is
     * cancelled; one requested later is not. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The worker runs one intent at a time, so a queued cancel would only run after the download
     * it means to stop. It is recorded here on the main thread instead, and the cancel intent
     * is then a no-op in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(target.getPath() + ".tmp");
        if (isCancelled(intent, url)) {
            broadcast(reply(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcast(reply(BROADCAST_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, getString(R.string.download_refused_type, type));
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(intent, url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast(reply(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                temp.delete();
                broadcast(reply(BROADCAST_CANCELLED, intent));
            } else if (temp.renameTo(target)) {
                broadcast(reply(BROADCAST_DOWNLOADED, intent));
            } else {
                temp.delete();
                broadcastError(intent, getString(R.string.download_failed, target.getPath()));
            }
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent, String url) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    private static Intent reply(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcastError(Intent request, String message) {
        broadcast(reply(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
