package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Area D: J9, track info from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private final Audio523441 activity = host.start();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Points the live track at a 7.html server on 127.0.0.1 and asks for its info. */
    private void askLive(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.itemAt(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        activity.onContextItemSelected(ScreenTest.contextItem(6, 2));
    }

    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsProgressThenTitleAndTags() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/yasin.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alafasy");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/yasin.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2005");
        activity.onContextItemSelected(ScreenTest.contextItem(6, 3));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        android.util.SparseArray<?> md = ReflectionHelpers.getField(activity, "mManagedDialogs");
        System.out.println("DBG md " + md + " " + (md == null ? "" : ReflectionHelpers.getField(md.get(3), "mDialog")));
        activity.removeDialog(3);
        System.out.println("DBG after remove " + progress.isShowing());
        host.pump();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG " + d + " " + d.isShowing() + " " + (d == progress)); System.out.println("DBG " + activity.trackTitle.replace("\n", "/"));
        assertFalse(progress.isShowing());
        assertEquals("Ya-Sin\n\nAlafasy\n2005", shown(R.id.title_text));
        assertEquals("Downloadable recitation", shown(R.id.description_text));

        activity.onContextItemSelected(ScreenTest.contextItem(6, 0));
        host.pump();
        assertEquals("Al-Fatiha", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        askLive("<html><body>3,1,7,100,2,128,Surah Al-Mulk, Mishary</body></html>");
        host.pump();
        assertEquals("Live recitation\n\nSurah Al-Mulk, Mishary", shown(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void failedLookupStillOpensTheDialog() throws Exception {
        askLive("");
        host.pump();
        assertEquals(1, hits.get());
        assertEquals("Live recitation", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("Recitation streamed live", shown(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        askLive("0,1,0,0,0,0");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.pump();
        assertEquals(0, hits.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesSevenHtml() {
        StreamMetadata plain = StreamMetadataTask.parse("5,0,9,50,4,64");
        assertEquals(0, plain.online);
        assertEquals(4, plain.uniqueListeners);
        assertEquals("", plain.getDescription());
        assertSame(StreamMetadata.empty(), StreamMetadataTask.parse("<body>Invalid resource</body>"));
        assertSame(StreamMetadata.empty(), StreamMetadataTask.parse("<body>1,x,2,3,4,5,Song</body>"));
    }
}
