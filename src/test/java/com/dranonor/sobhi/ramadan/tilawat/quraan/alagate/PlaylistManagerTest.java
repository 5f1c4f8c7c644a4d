/*
 * Tests the playlist manager service by talking to it through local broadcasts. Each request is
 * started as a service intent, the Host is pumped until everything is idle, and the last broadcast
 * is read back as "ACTION STATUS". A receiver registered before each test records every broadcast
 * under the key prefix. run clears that record first, so result sees only the answer to the
 * current request. save writes a one-track playlist through the manager's own SAVE action, then
 * moves its stored timestamp back, which is how the tests make a saved file fresh, stale or dated
 * in the future. The screen tests start a full activity and check only its first list row.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager: load and refresh from the screen, and started directly. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the screen itself reads and writes; run and save pass it as EXTRA_FILENAME, so
     * direct requests act on the same file the screen uses.
     */
    private static final String NAME = "Audio523441_playlist.json";
    /**
     * Starts every action and broadcast name; without its last character it is also the
     * shared-preferences file that statusQueriesReadTheStoredStatus writes into.
     */
    private static final String PREFIX = Audio523441_PlaylistManager.getKeyPrefix();
    /**
     * JUnit makes a new instance for each test, so each test gets fresh services and a reset
     * LocalBroadcastManager before listen registers on it.
     */
    private final Host host = new Host();
    /**
     * Every matching broadcast in arrival order; result reads only the last one.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only if it lists every category the broadcast carries, so this
        // category must be here for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five answers the manager can give; result strips PREFIX + "broadcast." to get back
        // to these names.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * A negative maxAge leaves EXTRA_MAX_AGE_MILLISECS off, so the manager applies its own limit.
     * With that limit the tests expect a 25-hour-old save to be stale, while an explicit 0 still
     * loads it.
     */
    private Intent intent(String action, String name, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio523441_PlaylistManager.class)
                .putExtra(Audio523441_PlaylistManager.EXTRA_FILENAME, name);
        return maxAge >= 0 ? intent.putExtra(Audio523441_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge) : intent;
    }

    private String run(String action, String name, long maxAge) {
        received.clear();
        // Going through startService lets Host.pump pick the intent up with getNextStartedService
        // and deliver it as a real start would.
        host.app.startService(intent(action, name, maxAge));
        return result();
    }

    /** The last broadcast's action and status, once the manager is done. */
    private String result() {
        // The pump must finish before reading; if no broadcast arrived at all, get(-1) throws
        // IndexOutOfBoundsException.
        host.pump();
        Intent last = received.get(received.size() - 1);
        String status = last.getStringExtra(Audio523441_PlaylistManager.EXTRA_STATUS);
        // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status "STALE" becomes
        // "PLAYLIST_NOT_LOADED STALE", and a broadcast without a status gives just
        // "PLAYLIST_SAVED".
        return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    /** Saves a one-track playlist "saved" as the screen's, aged by ageMillis. */
    private void save(long ageMillis) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Audio523441/playlist_963456_838317_523441", "Saved")
                .addTracks(new String[] {"fatiha.wav"}, new String[] {"Saved track"}, new String[] {""},
                        new String[] {"ASSET"}).build();
        Audio523441_PlaylistManager.setCurrentPlaylist(playlist);
        // Saving through the manager gives the file the manager's own format, including the
        // timestampMillis field that the next lines rewrite.
        assertEquals("PLAYLIST_SAVED", run("SAVE", NAME, -1));
        File file = host.app.getFileStreamPath(NAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Subtracting ageMillis dates the save that far in the past; a negative age, as in
        // save(-60000), dates it one minute in the future.
        json.put("timestampMillis", json.getLong("timestampMillis") - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String firstRow(Audio523441 activity) {
        // Only child 0 is read; after layout it is the first row the RecyclerView shows.
        return StartScreen.text(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0));
    }

    @Test
    public void screenShowsTheSavedPlaylistOrExpandsAStaleOne() throws Exception {
        save(0);
        Audio523441 activity = host.start();
        assertEquals("[Saved track]", firstRow(activity));
        // The first screen is torn down before the second one starts.
        host.controller.pause().stop().destroy();

        save(25 * 3600 * 1000L);
        // A new Host resets the broadcast manager and the services, but the app's files stay, so
        // the second screen finds the 25-hour-old file, expands it to the array tracks and saves
        // the result.
        activity = new Host().start();
        assertEquals("[Al-Fatiha][The Opening]", firstRow(activity));
        assertEquals(PlaylistStatus.SAVED, Audio523441_PlaylistManager.readStatus(activity));
        // The expanded playlist replaced the stale file: it now holds the four tracks from the
        // arrays.
        assertEquals(4, new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(NAME).toPath()),
                StandardCharsets.UTF_8)).getJSONArray("items").length());
    }

    @Test
    public void refreshShowsTheIndicatorWhileExpanding() throws Exception {
        save(0);
        Audio523441 activity = host.start();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh indicator stays expanded from the click until pumping lets the expansion
        // finish.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Al-Fatiha][The Opening]", firstRow(activity));
        assertTrue(Playlist.hasSaved(activity));
    }

    @Test
    public void loadAnswersForFreshStaleMissingAndEmptyNames() throws Exception {
        // Before any save the file is NOT_FOUND, and an empty file name is an ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run("LOAD", NAME, -1));
        assertEquals("ERROR ERROR_LOADING", run("LOAD", "", -1));
        save(0);
        assertEquals("PLAYLIST_LOADED", run("LOAD", NAME, -1));
        assertEquals("Saved track", Audio523441_PlaylistManager.getCurrentPlaylist().itemAt(0).title);
        save(25 * 3600 * 1000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", NAME, -1));
        // With an explicit maxAge of 0, the same 25-hour-old file loads instead of being stale.
        assertEquals("PLAYLIST_LOADED", run("LOAD", NAME, 0));
        save(-60000);
        // A save dated one minute ahead counts as stale even under a one-hour limit, and the STALE
        // status is also stored where readStatus finds it.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run("LOAD", NAME, 3600000));
        assertEquals(PlaylistStatus.STALE, Audio523441_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameAreErrors() {
        // With no current playlist, both EXPAND and SAVE answer with an error.
        Audio523441_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", run("EXPAND", NAME, -1));
        assertEquals("ERROR ERROR_SAVING", run("SAVE", NAME, -1));
    }

    @Test
    public void aCancelledLoadIsAnError() throws Exception {
        save(0);
        Audio523441_PlaylistManager manager = host.service(Audio523441_PlaylistManager.class);
        // Calling onStartCommand directly puts CANCEL before LOAD on the worker, in this order;
        // result then pumps, and the load reports that it was cancelled.
        manager.onStartCommand(intent("CANCEL", NAME, -1), 0, 1);
        manager.onStartCommand(intent("LOAD", NAME, -1), 0, 2);
        assertEquals("ERROR CANCELLED_LOADING", result());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // commit writes synchronously, so the status queries below see the new value at once.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString(Audio523441_PlaylistManager.KEY_STATUS, "EXPANDING").commit();
        // The stored EXPANDING status counts as loading, as saving and as expanding.
        assertTrue(Audio523441_PlaylistManager.isLoading(host.app));
        assertTrue(Audio523441_PlaylistManager.isSaving(host.app));
        assertTrue(Audio523441_PlaylistManager.isExpanding(host.app));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString(Audio523441_PlaylistManager.KEY_STATUS, "SAVING").commit();
        // SAVING counts as saving but not as loading.
        assertFalse(Audio523441_PlaylistManager.isLoading(host.app));
        assertTrue(Audio523441_PlaylistManager.isSaving(host.app));
    }
}
