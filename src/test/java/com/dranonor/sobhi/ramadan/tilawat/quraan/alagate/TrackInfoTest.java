/*
 * Robolectric tests for the track-info dialog opened from the screen's context menu. For the live
 * track, askLive starts a local HTTP server on a free port and points playlist item 2 at it. The
 * test then selects the menu item and calls host.pump() so the lookup runs and the result reaches
 * the screen. The shared hits counter records whether the server was ever contacted. File tracks
 * are checked through shadow metadata, and StreamMetadataTask.parse is also called directly.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private final Audio523441 activity = host.start();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @After
    public void tearDown() {
        // stop(0) frees the port at once, and the null check covers tests that never start a
        // server.
        if (server != null) server.stop(0);
    }

    /** Points the live track at a server on 127.0.0.1 whose 7.html is page (404 when empty), and asks. */
    private void askLive(String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // A length of -1 sends no body, so the empty write that follows adds nothing to the
            // 404.
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : page.length());
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The URL names the server root, so the one request the tests expect is for /7.html on
        // that same host and port.
        playlist.itemAt(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        activity.onContextItemSelected(ScreenTest.contextItem(6, 2));
    }

    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden view, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsProgressThenTitleFiguresAndDescription() throws Exception {
        askLive("<html><body>3,1,7,100,2,128,Al-Mulk, Mishary</body></html>");
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.pump();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Live recitation\n\nAl-Mulk, Mishary", shown(R.id.title_text));
        // The page's fields map as 3 listeners, 7 peak, 100 maximum, 2 unique and 128 kbps, and
        // the second field, 1, shows as Online.
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Recitation streamed live", shown(R.id.description_text));
    }

    @Test
    public void cancelStopsTheLookupAndAFailedOneStillOpensTheDialog() throws Exception {
        askLive("");
        shadowOf(activity).getDialogById(3).cancel();
        host.pump();
        // Cancelling the progress dialog before the pump means the server is never contacted and
        // no info dialog (id 2) opens.
        assertEquals(0, hits.get());
        assertNull(shadowOf(activity).getDialogById(2));
        activity.onContextItemSelected(ScreenTest.contextItem(6, 2));
        host.pump();
        assertEquals(1, hits.get());
        assertEquals("Live recitation", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void fileTagsAndParsing() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/yasin.wav", METADATA_KEY_ARTIST, "Alafasy");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/yasin.wav", METADATA_KEY_YEAR, "2005");
        activity.onContextItemSelected(ScreenTest.contextItem(6, 3));
        host.pump();
        assertEquals("Ya-Sin\n\nAlafasy\n2005", shown(R.id.title_text));
        // The fifth comma field gives the unique listener count, here 4.
        assertEquals(4, StreamMetadataTask.parse("5,0,9,50,4,64").uniqueListeners);
        assertSame(StreamMetadata.empty(), StreamMetadataTask.parse("<body>Invalid resource</body>"));
        assertSame(StreamMetadata.empty(), StreamMetadataTask.parse("<body>1,x,2,3,4,5,Song</body>"));
    }
}
