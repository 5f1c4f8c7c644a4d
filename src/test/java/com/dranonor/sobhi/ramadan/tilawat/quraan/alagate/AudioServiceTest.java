/*
 * Drives a Robolectric-run AudioService in two ways: through the Audio523441 screen's views and
 * menu, and by starting the service with action intents. After each step, idle runs the main
 * looper forward and pumps the host, then reports the service's state and current title as one
 * string, so assertions compare whole sequences of such strings. listen records local broadcasts
 * as short text in heard. playlist builds playlists in which http URLs become FILE tracks and all
 * other URLs ASSET tracks.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the screen and through AudioService's actions, then cached, streamed and failing tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The package name plus a dot, the prefix of every action, extra and broadcast name built
     * below.
     */
    private static final String P = Host.class.getPackage().getName() + ".";
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    /**
     * Filled by listen's receiver, in the order the broadcasts arrive.
     */
    private final List<String> heard = new ArrayList<>();

    private Intent intent(String action, int track) {
        // An explicit intent to AudioService with the action P + "audio.action." + name and a
        // track index; -1 is passed where no track applies.
        return new Intent(P + "audio.action." + action, null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", track);
    }

    private String send(String action, int track) {
        host.app.startService(intent(action, track));
        return idle(0);
    }

    /**
     * Moves the main looper's clock forward by ms. For example, idle(61000) passes the end of a
     * one-minute track.
     */
    private String idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
        return playing();
    }

    private String click(Audio523441 a, int id) {
        a.findViewById(id).performClick();
        return idle(0);
    }

    private String playing() {
        // For example, "Playing t0", or "Stopped null" when no track is current.
        return service.getState() + " " + service.currentTitle();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + name);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action's last segment up to its first underscore, so
                // "...broadcast.STATE_CHANGED" becomes "STATE" and "...NOW_PLAYING_TEXT_CHANGED"
                // becomes "NOW". Each extra present is then appended, giving for example "POSITION
                // 1000".
                String text = intent.getAction().replaceAll(".*\\.|_.*", "");
                for (String key : "STATE NOW_PLAYING_TEXT SEEK_POSITION ERROR_MESSAGE".split(" ")) {
                    text += intent.hasExtra(P + "extra." + key) ? " " + intent.getExtras().get(P + "extra." + key) : "";
                }
                heard.add(text);
            }
        }, filter);
    }

    private static Playlist playlist(String id, String... urls) {
        // Each track is named t plus the playlist's size when it is added, so the tracks are t0,
        // t1 and so on.
        Playlist playlist = new Playlist.PlaylistExpander(id, id).build();
        for (String url : urls) {
            playlist.items.add(new AudioItem("t" + playlist.size(), url, null,
                    AudioItem.TrackType.valueOf(url.startsWith("http") ? "FILE" : "ASSET")));
        }
        return playlist;
    }

    @Test
    public void tappedTrackPlaysAndIsMarked() {
        Audio523441 a = host.start();
        RecyclerView list = a.findViewById(R.id.recycler);
        // Taps the row at position 1, which the expected text shows is Al-Ikhlas.
        list.getChildAt(1).performClick();
        // Expects the service playing, the controls showing 0:00 of 1:00, and the tapped row
        // showing the playing mark before its title and description.
        assertEquals("Playing Al-Ikhlas [Al-Ikhlas][0:00][1:00](Shuffle)(Previous)(Pause)(Next)(Repeat) ["
                + a.getString(R.string.track_playing_mark) + "][Al-Ikhlas][Sincerity]", idle(0) + " "
                + StartScreen.text(a.findViewById(R.id.music_controls)) + " " + StartScreen.text(list.getChildAt(1)));
    }

    @Test
    public void buttonsStopAndSeekReachTheService() {
        Audio523441 a = host.start();
        click(a, R.id.prev);
        // The expected "Stopped null 0" shows that Next while stopped starts nothing and leaves
        // the index at 0.
        String seen = click(a, R.id.next) + " " + service.getPlaylist().currentIndex();
        click(a, R.id.play);
        seen += ", " + click(a, R.id.pause);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Simulates the user dragging the bar to 30000 ms; fromUser set to true makes it a seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        View time = a.findViewById(R.id.time_current);
        idle(0);
        seen += " " + service.getPosition() + " " + StartScreen.text(time);
        // The expected empty text after "|" shows the time label blank 500 ms into the pause.
        idle(500);
        // The position divided by 1000 gives whole seconds, 30 after resuming from 30000 ms.
        seen += "|" + StartScreen.text(time) + ", " + click(a, R.id.play) + " " + service.getPosition() / 1000;
        seen += ", " + click(a, R.id.next);
        // The stop menu item. The expected "Stopped null -1" shows the position reported as -1
        // once stopped.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertEquals("Stopped null 0, Paused Al-Fatiha 30000 [0:30]|, Playing Al-Fatiha 30, Playing Al-Ikhlas, "
                + "Stopped null -1", seen + ", " + idle(0) + " " + service.getPosition());
    }

    @Test
    public void endedTrackAdvancesPerRepeatAndShuffle() {
        // Three tracks, t0 to t2, with t2 reusing fatiha.wav.
        Playlist playlist = playlist("p", "fatiha.wav", "ikhlas.wav", "fatiha.wav");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // With no repeat mode set, t1 ends into t2, and t2, the last track, ends into Stopped.
        String ends = idle(61000) + ", " + idle(61000);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        // ONE_TRACK replays t0 after it ends.
        ends += ", " + idle(61000);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // ALL_TRACKS wraps from the last track, t2, back to t0.
        ends += ", " + idle(61000);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, each ended track gives way to the one after it in order: 2, 0, 1 sends
        // t0 to t1 and then t1, wrapping, to t2.
        playlist.order = Arrays.asList(2, 0, 1);
        assertEquals("Playing t2, Stopped null, Playing t0, Playing t0, Playing t1, Playing t2",
                ends + ", " + idle(61000) + ", " + idle(61000));
    }

    @Test
    public void autoPlayTrackPlays() {
        // The AutoPlayTrack extra makes the started screen play track 1 without a tap.
        host.start(new Intent(host.app, Audio523441.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Playing Al-Ikhlas", playing());
    }

    @Test
    public void actionsBroadcastAndLoadALackedPlaylist() throws Exception {
        listen();
        service.setPlaylist(playlist("held", "fatiha.wav", "ikhlas.wav"));
        send("PLAY", 0);
        // Called on the service directly; the POSITION 1000 broadcast it causes appears in the
        // expected list.
        service.seekTo(1000);
        for (String action : "PAUSE NEXT STOP PREVIOUS".split(" ")) {
            send(action, -1);
        }
        // PLAY and NEXT each send Preparing, the new text, TRACK and Playing, in that order. STOP
        // sends Stopped and then TRACK, and PREVIOUS after STOP sends nothing.
        assertEquals("[STATE Preparing, NOW t0, TRACK, STATE Playing, POSITION 1000, STATE Paused, "
                + "STATE Preparing, NOW t1, TRACK, STATE Playing, STATE Stopped, TRACK]", heard.toString());

        // Saves a second playlist as other.json for the load intent below to read.
        new Playlist.PlaylistFile(playlist("other", "fatiha.wav", "ikhlas.wav")).save(host.app, "other.json");
        // The service holds "held", so the expected "Playing t1 other" shows it switched to the
        // playlist loaded through PLAYLIST_LOAD_INTENT before playing.
        host.app.startService(intent("PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio523441_PlaylistManager.buildLoadIntent(host.app, "other.json"), 0)));
        assertEquals("Playing t1 other", idle(0) + " " + service.getPlaylist().playlistId);
    }

    @Test
    public void cachedFileOrStreamPlaysAndFailuresAreReported() {
        String kept = "http://localhost/a.wav";
        String stream = "http://localhost/b.wav";
        AudioCacheMap map = new AudioCacheMap(8, null);
        // Only kept is marked downloaded, so it plays from its cache file while stream is played
        // over the network, as the isStreaming values show.
        map.setStatus(kept, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Both known sources last 60 s and fail with error 1 at 5 s. none.wav has no media info at
        // all.
        info.scheduleErrorAtOffset(5000, 1, 0);
        List<DataSource> known =
                Arrays.asList(DataSource.toDataSource(map.getFilePath(kept)), DataSource.toDataSource(stream));
        // The known sources are kept's cache file path and the stream URL; any other source gets
        // null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> known.contains(source) ? info : null);
        service.setPlaylist(playlist("web", kept, stream, "none.wav"));
        String seen = send("PLAY", 0) + " " + service.isStreaming();
        seen += ", " + send("PLAY", 1) + " " + service.isStreaming();
        // Removes the stored map again once the cached-file case has run.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals("Playing t0 false, Playing t1 true", seen);

        listen();
        // Running past 5 s fires the error scheduled on t1. PLAY 2 then fails on none.wav, so the
        // same error and Stopped pair is expected twice.
        idle(61000);
        send("PLAY", 2);
        String error = "ERROR Unable to play this track, STATE Stopped";
        assertEquals("[" + error + ", " + error + "]", heard.toString());
    }
}
