/*
 * Exercises AudioCacheService against a local HTTP server that answers every path with 20000 bytes
 * sent in two halves; under /slow, the second half waits until release gets a permit. Intents are
 * started on the app and the host is pumped, while a receiver records the last segment of each
 * cache and downloader broadcast in heard. The tests cover downloading, finding and deleting
 * files; saving, loading and merging cache maps; cancelling and refusing downloads; eviction once
 * the map is past its size; and the screen's cache context menu.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static java.util.Arrays.asList;
import static com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Semaphore;

/** The cache service and its helpers, and the screen's cache menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P is the package prefix, E the extra prefix and URI the extra holding the track URL. OWN is
     * the map file the last test writes before starting the screen.
     */
    static final String P = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.", E = P + "extra.", URI = E + "FROM_URI",
            OWN = "Audio523441_cache.dat";
    private final Host host;
    private final Application app;
    private final AudioCacheService cache;
    private final List<String> heard = new ArrayList<>();
    /**
     * sent gets a permit once the server has written the first half; release lets a /slow response
     * write its second half.
     */
    private final Semaphore sent = new Semaphore(0), release = new Semaphore(0);
    private HttpServer server;
    private Audio523441 screen;

    public CacheTest() {
        host = new Host();
        app = host.app;
        cache = host.service(AudioCacheService.class);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            // Declares 20000 bytes, the length the downloaded file is checked against.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            sent.release();
            // Holds a /slow download half done so that a cancel can arrive in the middle of the
            // transfer.
            if (path.startsWith("/slow")) release.acquireUninterruptibly();
            out.write(new byte[10000]);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, for example "DOWNLOADED" or "PROGRESS".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void stop() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String url) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(URI, url);
    }

    private void send(Intent intent) {
        app.startService(intent);
        host.pump();
    }

    @Test
    public void downloadsFindsAndDeletes() {
        String url = url("/a.wav");
        // The "play" PendingIntent is checked below as the first broadcast intent recorded on the
        // app after the download.
        send(action("DOWNLOAD", url).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        File file = new File(cache.getCacheDirectory(), cache.getFileName(url));
        assertEquals(20000, file.length());
        assertTrue(heard.containsAll(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        heard.clear();
        send(action("DOWNLOAD", url));
        assertNull(shadowOf(cache).getLastForegroundNotification()); // a cached file leaves none behind
        send(action("DELETE", url));
        // A repeated DOWNLOAD of a cached URL only reports ALREADY_IN_CACHE.
        assertEquals(asList("ALREADY_IN_CACHE", "DELETED"), heard);
        assertFalse(file.exists());
        send(action("DOWNLOAD", url));
        // Held before the delete so that the check below uses this map even after onDestroy.
        AudioCacheMap map = cache.cacheMap;
        cache.delete(url);
        cache.onDestroy(); // before the delete's result comes back
        host.pump();
        assertFalse(file.exists() || map.isCached(url));
    }

    @Test
    public void savesLoadsAndMergesMaps() throws Exception {
        cache.switchCache("b.dat", false); // no file yet: load fails
        host.pump();
        // Marks u1 in the new b.dat map, which SAVE_CACHE then writes.
        cache.setLoaded("u1", true);
        send(action("SAVE_CACHE", null));
        AudioCacheMap old = cache.cacheMap;
        // Clears the map kept under b.dat; the assertion below expects LOAD_CACHE to produce a new
        // map object.
        AudioCacheService.putCacheMap("b.dat", null);
        send(action("LOAD_CACHE", null));
        assertNotSame(old, cache.cacheMap); // loader's map
        // Writes a map holding u2 to o.dat. The loader below merges it into the current map and
        // then deletes the file.
        AudioCacheSaver.write(app, "o.dat", mapWith("u2"));
        send(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", "o.dat")
                .putExtra(E + "MERGE_AND_DELETE", true));
        assertTrue(cache.isCached("u1") && cache.isCached("u2"));
        assertFalse(app.getFileStreamPath("o.dat").exists());
        // ERROR comes from the failed first load, then SAVED, then one LOADED for each load.
        assertEquals(asList("ERROR", "SAVED", "LOADED", "LOADED"), heard);
    }

    @Test
    public void anotherMapsResultGoesThroughTheUpdater() throws Exception {
        String url = url("/c.wav");
        cache.switchCache("c1.dat", false);
        // The download starts against c1.dat but finishes after the switch to c2.dat, and the read
        // below expects it recorded in c1.dat's file.
        cache.download(url);
        cache.switchCache("c2.dat", false);
        host.pump();
        // Read straight from the file, so this checks what was saved rather than the map in
        // memory.
        assertTrue(AudioCacheLoader.read(app, "c1.dat").isCached(url));
        assertTrue(heard.contains("DOWNLOADED"));
    }

    @Test
    public void cancelsARunningDownloadAndRefusesHtml() throws Exception {
        String url = url("/slow.wav");
        // Queues the download; the FileDownloader intent it starts is fetched with next() and run
        // by hand.
        cache.download(url);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(next(), 0, 1);
        // Waits until the server has sent the first half, so the cancel lands mid-download.
        sent.acquire();
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(URI, url)
                .putExtra(E + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Lets the server finish the response after the cancel has been handled.
        release.release();
        host.pump();
        assertEquals(CANCELLED, cache.getItem(url).status);
        // A cancelled download leaves no partial file at its temp path.
        assertFalse(new File(cache.cacheMap.getTempPath(url)).exists());
        // The server gives .html paths the type text/html, and such a download must end in ERROR.
        send(action("DOWNLOAD", url = url("/page.html")));
        assertEquals(ERROR, cache.getItem(url).status);
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedFilesGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for two files; the listener records each deleted path followed by its result flag.
        AudioCacheMap map = new AudioCacheMap(2, (path, name, ok) -> deleted.add(path + ok));
        new File(map.getDirectory()).mkdirs();
        // u1 is used again before u3 arrives, so u2 is the least recently used entry when a third
        // entry exceeds the size of two.
        for (String url : asList("u1", "u2", "u1", "u3")) {
            map.setLoaded(url, true);
            new File(map.getFilePath(url)).createNewFile();
        }
        assertEquals(asList(map.getFilePath("u2") + true), deleted); // u2's file deleted
    }

    private void select(int group, int track, boolean pump) {
        // Hands the screen a menu item for the group and track. Unless pump is set, the intents
        // the screen starts stay queued for next().
        screen.onContextItemSelected(ScreenTest.contextItem(group, track));
        if (pump) host.pump();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    private static AudioCacheMap mapWith(String url) {
        // Size 9, with no deletion listener.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setLoaded(url, true);
        return map;
    }

    @Test
    public void screenBindsCacheMergesOnceAndRoutesMenu() throws Exception {
        // The expected current file is audio_cache.dat, yet it already holds u1, which shows that
        // OWN was merged in when the screen started.
        AudioCacheSaver.write(app, OWN, mapWith("u1"));
        screen = host.start();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached("u1"));
        String url = "http://localhost:8000/yasin.wav";
        select(12, 3, false); // cache
        Intent download = next();
        select(13, 3, false); // cancel, delivered first
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel runs as start id 1 before the queued download as start id 2, so the item ends
        // CANCELLED.
        downloader.onStartCommand(next(), 0, 1);
        downloader.onStartCommand(download, 0, 2);
        host.pump();
        assertEquals(CANCELLED, cache.getItem(url).status);
        select(11, 3, false); // download and play
        // Download-and-play attaches an AUTOPLAY_INTENT to the download it starts.
        assertNotNull(next().getParcelableExtra(E + "AUTOPLAY_INTENT"));
        // Fakes a finished download: an empty file at the cache path, with the URL marked as
        // loaded.
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        cache.setLoaded(url, true);
        select(19, 3, true); // delete cached
        assertFalse(file.exists());
        select(18, 3, false); // clear flags
        assertEquals(NONE, cache.getItem(url).status);
        AudioService audio = host.service(AudioService.class);
        select(15, 0, true); // start (play's case too)
        assertTrue(audio.isPlaying());
        // Groups 16 and 17 pause and then stop the same AudioService instance.
        select(16, 0, true);
        assertTrue(audio.isPaused());
        select(17, 0, true);
        assertEquals(AudioService.State.Stopped, audio.getState());
        AudioCacheSaver.write(app, OWN, mapWith("u1"));
        // Writes OWN again and restarts the activity. The file still existing afterwards shows
        // that no second merge-and-delete ran.
        host.controller.stop().start();
        host.pump();
        assertTrue(app.getFileStreamPath(OWN).exists()); // merged once only
    }
}
