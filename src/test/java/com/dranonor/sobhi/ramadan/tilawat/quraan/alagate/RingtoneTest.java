/*
 * Tests setting a playlist track as ringtone, notification sound or alarm sound from the screen's
 * context menu. Each test starts the screen on a fresh Host and registers Media under the "media"
 * authority. Media's insert returns a uri built from the row's title and is_alarm values, so the
 * stored Settings value shows which track was set and as which type. pick sends a context-menu
 * choice and answer clicks a dialog button, and both pump afterwards. writeSettings sets the
 * app-op that decides whether the app may write system settings.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.os.Environment.*;
import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;

/** A track set as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** The system's MediaStore: a row's uri names its title and alarm flag. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "audio/x-wav"; }
        /**
         * Example: a row with title "Ya-Sin" and is_alarm true gives the uri "m:Ya-Sintrue".
         */
        public Uri insert(Uri u, ContentValues v) { return Uri.parse("m:" + v.get("title") + v.get("is_alarm")); }
        public int delete(Uri u, String w, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
        public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
    }

    private final Host host = new Host();
    /**
     * Fields are set up in source order and the initializer block below runs after them. So the
     * screen has already started when the provider and the mounted storage are set up, but both
     * are in place before any test body runs.
     */
    private final Audio523441 activity = host.start();
    {
        Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
    }

    /**
     * The group picks the sound type and the item id picks the track position. The assertions show
     * group 1 as ringtone, 2 as notification sound and 3 as alarm sound.
     */
    private void pick(int group, int track) {
        activity.onContextItemSelected(ScreenTest.contextItem(group, track));
        host.pump();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    private String sound(String name) {
        return getString(activity.getContentResolver(), name);
    }

    @Test
    public void eachTypeIsSetToTheCopiedTrack() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the system choose a free port; every request is answered with 3 zero bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write(new byte[3]); x.close(); });
        server.start();
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/yasin.wav";
        // This sets Fatiha as the ringtone, Ikhlas as the notification sound and Ya-Sin as the
        // alarm sound.
        pick(1, 0);
        pick(2, 1);
        pick(3, 3);
        server.stop(0);
        assertEquals("m:Al-Fatihafalse", sound(RINGTONE));
        assertEquals("m:Al-Ikhlasfalse", sound(NOTIFICATION_SOUND));
        assertEquals("m:Ya-Sintrue", sound(ALARM_ALERT));
        // The bundled track is copied whole into the public Ringtones folder, and the downloaded
        // one into Alarms with exactly the 3 bytes the server sent.
        assertEquals(8044, new File(getExternalStoragePublicDirectory(DIRECTORY_RINGTONES), "fatiha.wav").length());
        assertEquals(3, new File(getExternalStoragePublicDirectory(DIRECTORY_ALARMS), "yasin.wav").length());
    }

    @Test
    public void refusalsAreToasts() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 2 is refused as a notification sound because the app reports it as a live stream.
        pick(2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // A device without a phone refuses a ringtone, and removed storage refuses any copy.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("This device has no phone, so it cannot take a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("No external storage, so the track cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promptsAnswers() {
        // The permission is not granted here, and the rationale is set to show, so a dialog
        // explains the request before any permission is asked for.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        writeSettings(MODE_ERRORED);
        pick(3, 0);
        // Declining the write-settings prompt and then returning with request code 50 asks for no
        // storage permission.
        answer(BUTTON_NEGATIVE);
        writeSettings(MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(MODE_ERRORED);
        pick(3, 0);
        // Accepting the prompt opens the system's write-settings screen. After returning with
        // settings allowed, the rationale dialog follows, and declining it still requests nothing.
        answer(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        writeSettings(MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        answer(BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        pick(3, 1);
        // With settings already allowed, the rationale comes straight away; accepting it requests
        // the permission with code 3.
        answer(BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Result 0 is PERMISSION_GRANTED. The pump lets the pending copy finish, so Ikhlas becomes
        // the alarm sound.
        activity.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.pump();
        assertEquals("m:Al-Ikhlastrue", sound(ALARM_ALERT));
    }
}
