package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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

/** Playback: J3, J4, J5, J13, J17, then the cached, streamed and failing tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.";
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    private Intent intent(String action, int track) {
        return new Intent(P + "audio.action." + action, null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", track);
    }

    private void send(String action, int track) {
        host.app.startService(intent(action, track));
        host.pump();
    }

    /** Runs the playing track to its end. */
    private void finish() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.pump();
    }

    private String playing() {
        return service.getState() + " " + service.currentTitle();
    }

    /** Tracks t0, t1, ...: assets, or FILE for http URLs. */
    private static Playlist playlist(String id, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "t" + i;
            types[i] = urls[i].startsWith("http") ? "FILE" : "ASSET";
        }
        return new Playlist.PlaylistExpander(id, id).setTracks(urls, titles, titles, types).build();
    }

    @Test
    public void tappedTrackPlaysAndTheListMarksIt() {
        Audio523441 activity = host.start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.pump();
        assertEquals("Playing Al-Ikhlas", playing());
        assertEquals("[Al-Ikhlas][0:00][1:00](Shuffle)(Previous)(Pause)(Next)(Repeat)",
                StartScreen.text(activity.findViewById(R.id.music_controls)));
        assertEquals("", StartScreen.text(list.getChildAt(1)));
    }

    @Test
    public void buttonsStopAndSeekReachTheService() {
        Audio523441 activity = host.start();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals("Stopped null 0", playing() + " " + service.getPlaylist().currentIndex());

        activity.findViewById(R.id.play).performClick();
        host.pump();
        activity.findViewById(R.id.pause).performClick();
        host.pump();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.pump();
        View time = activity.findViewById(R.id.time_current);
        assertEquals("Paused Al-Fatiha 30000 [0:30]", playing() + " " + service.getPosition() + " " + StartScreen.text(time));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals("Playing Al-Fatiha 30", playing() + " " + service.getPosition() / 1000);
        activity.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals("Playing Al-Ikhlas", playing());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals("Stopped null -1", playing() + " " + service.getPosition());
    }

    @Test
    public void endedTrackGivesWayPerRepeatAndShuffle() {
        Playlist playlist = playlist("p", "fatiha.wav", "ikhlas.wav", "fatiha.wav");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        finish();
        assertEquals("Playing t2", playing());
        finish();
        assertEquals("Stopped null", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        finish();
        assertEquals("Playing t0", playing());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        finish();
        assertEquals("Playing t0", playing());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.order = Arrays.asList(2, 0, 1);
        finish();
        assertEquals("Playing t1", playing());
        finish();
        assertEquals("Playing t2", playing());
    }

    @Test
    public void autoPlayTrackPlaysOnceConnected() {
        host.start(new Intent(host.app, Audio523441.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Playing Al-Ikhlas", playing());
    }

    @Test
    public void startedDirectlyItBroadcastsAndLoadsALackedPlaylist() throws Exception {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extras = "";
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION"}) {
                    extras += intent.hasExtra(P + "extra." + key) ? " " + intent.getExtras().get(P + "extra." + key) : "";
                }
                heard.add(intent.getAction().substring(P.length() + 10) + extras);
            }
        }, filter);
        service.setPlaylist(playlist("held", "fatiha.wav", "ikhlas.wav"));
        send("START", -1);
        send("PLAY", 0);
        service.seekTo(1000);
        send("PAUSE", -1);
        send("NEXT", -1);
        send("PREVIOUS", -1);
        send("STOP", -1);
        send("NEXT", -1);
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED t0, TRACK_CHANGED, STATE_CHANGED Playing, "
                + "POSITION_CHANGED 1000, STATE_CHANGED Paused, "
                + "STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED t1, TRACK_CHANGED, STATE_CHANGED Playing, "
                + "STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED t0, TRACK_CHANGED, STATE_CHANGED Playing, "
                + "STATE_CHANGED Stopped, TRACK_CHANGED]", heard.toString());

        new Playlist.PlaylistFile(playlist("other", "fatiha.wav", "ikhlas.wav")).save(host.app, "other.json");
        host.app.startService(intent("PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio523441_PlaylistManager.buildLoadIntent(host.app, "other.json"), 0)));
        host.pump();
        assertEquals("other Playing t1", service.getPlaylist().playlistId + " " + playing());
    }

    @Test
    public void downloadedTrackPlaysFromItsFileOthersStreamAndFailuresAreReported() {
        final List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("http://localhost/a.wav", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        service.setPlaylist(playlist("web", "http://localhost/a.wav", "http://localhost/b.wav", "none.wav"));
        send("PLAY", 0);
        assertEquals("Playing t0 false", playing() + " " + service.isStreaming());
        assertEquals(DataSource.toDataSource(map.getFilePath("http://localhost/a.wav")), sources.get(0));
        send("PLAY", 1);
        assertEquals("Playing t1 true", playing() + " " + service.isStreaming());
        assertEquals(DataSource.toDataSource("http://localhost/b.wav"), sources.get(1));

        send("PLAY", 2);
        assertEquals("Stopped null", playing());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
