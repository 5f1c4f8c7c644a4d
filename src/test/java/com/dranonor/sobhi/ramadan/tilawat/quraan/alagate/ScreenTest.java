/*
 * Tests the audio screen on a fresh Host per test: the list built from the arrays, shuffle and
 * repeat kept across a restart, sharing, the current-track command, and the track-info dialog
 * after rotation. text and contextItem are also used by RingtoneTest. contextItem builds a menu
 * item whose group picks the command and whose id is the track position.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen's own parts: the list, shuffle and repeat, share, go to current track, and rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    static String text(Audio523441 activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RoboMenuItem contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void opensWithTheTracksOfTheArraysAndNoTrack() {
        Audio523441 activity = host.start();
        assertEquals("Quran Recitations", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list starts with the four tracks from the arrays, and no track is playing yet.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("[Al-Fatiha][The Opening]", StartScreen.text(list.getChildAt(0)));
        assertEquals("Ya-Sin", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).title);
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_total));
        // The ad layout shows only the text "Ad".
        assertEquals("[Ad]", StartScreen.text(activity.findViewById(R.id.contentAdLayout)));
    }

    @Test
    public void shuffleAndRepeatAreToldShownCheckedAndKept() {
        Audio523441 activity = host.start();
        // Clicking shuffle turns it on. Clicking repeat moves from off to repeating the current
        // track and switches the indicator to the repeat-one icon.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        // The menu then sets repeat for all tracks.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        host.controller.pause().stop().destroy();
        // A new screen on a new Host still has shuffle on and repeat-all, so these settings are
        // kept outside the screen and the services.
        Audio523441 again = new Host().start();
        Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is what sets the check marks, so it is called before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.findViewById(R.id.indicator_repeat).performClick();
        // A repeat click from repeat-all turns repeat off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTitleThenTheTrack() {
        Audio523441 activity = host.start();
        // With no track chosen, the share text uses the screen title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Quran Recitations", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares a single track: its title followed by its url.
        activity.onContextItemSelected(contextItem(4, 3));
        assertEquals("Listening to Ya-Sin http://localhost:8000/yasin.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoComesBackAfterRotation() {
        Audio523441 activity = host.start();
        // Group 6 opens the info dialog for track 1. After recreate and another pump, the dialog
        // is showing again with the same title and description.
        activity.onContextItemSelected(contextItem(6, 1));
        host.pump();
        host.controller.recreate();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al-Ikhlas", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sincerity", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
