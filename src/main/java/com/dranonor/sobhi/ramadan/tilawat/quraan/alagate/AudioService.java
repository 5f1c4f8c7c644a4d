/*
 * A started and bound service that plays one playlist's tracks through a single MediaPlayer.
 * onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT intents into moves of the playlist
 * cursor and calls to play or stop. A playlist the service does not hold is requested through the
 * caller's PendingIntent. It arrives later through onPlaylistLoaded or onPlaylistExpanded, which
 * post to the main thread and reach the running service through the static instance. Each state
 * change is mirrored into the playlist and broadcast locally, along with track, text, position and
 * error broadcasts.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing and Paused are the states in which the player has been prepared, and isPrepared
     * relies on that.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, set in onCreate and cleared in onDestroy (main thread only). */
    private static AudioService instance;

    /** The track played when a pending playlist arrives with autoplay set. */
    public int startIndex;
    /**
     * Set when a PLAY has to wait for its playlist. It is cleared when that playlist arrives and
     * its track starts, so a later arrival does not start playback again.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /** Id of a playlist requested through PLAYLIST_LOAD_INTENT and not yet arrived. */
    private String pendingPlaylistId;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem item;
    private boolean streaming;
    /**
     * Taken from the latest PLAY that carries it, and sent with every state broadcast; it is 0
     * until then.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager's worker thread once a playlist is loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        postArrived(loaded);
    }

    /**
     * Called by the playlist manager's worker thread once a playlist is expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        postArrived(expanded);
    }

    /**
     * instance is set and cleared on the main thread, so each arrival is posted there. If the
     * service is destroyed meanwhile, instance is null and the playlist is dropped.
     */
    private static void postArrived(final Playlist arrived) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(arrived);
                }
            }
        });
    }

    /**
     * The playlist a PLAY asked for becomes this service's playlist, and its track plays when
     * autoplay is still set.
     */
    private void playlistArrived(Playlist arrived) {
        // Only the playlist that the last unanswered PLAY asked for is taken. Any other arrival,
        // or one after the pending id has been cleared, is ignored.
        if (arrived != null && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.playlistId)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            if (autoPlay) {
                autoPlay = false;
                play(startIndex);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes the service's current state at once, because setState only
            // updates the playlist held at that time.
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    /** True while a track is loaded in the player. */
    public boolean hasTrack() {
        return item != null;
    }

    public String currentTitle() {
        return item != null ? item.title : null;
    }

    public AudioItem currentItem() {
        return item;
    }

    /** True unless a track is paused: the service can take a new track without losing one. */
    public boolean isActive() {
        return state != State.Paused;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True when the loaded track plays from its URL rather than an asset or a cached file. */
    public boolean isStreaming() {
        return item != null && streaming;
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** Duration in ms, -1 until the track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Position in ms, -1 until the track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position and is sent as soon as the seek is
            // asked for, not when the seek completes.
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A missing index arrives as -1 and falls back to startIndex.
            if (index < 0) {
                index = startIndex;
            }
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no playlist id, the held playlist is used. An id that differs from the held
            // playlist's, or any id while none is held, takes the pending branch.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // This playlist is not held: have it loaded, and play the track when it arrives.
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the id is still recorded as pending, so a playlist with
                // that id arriving some other way is still taken and played.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        sendError(getString(R.string.error_playing_track));
                    }
                }
            } else if (state == State.Paused && playlist != null && AudioItem.isSameItem(item, playlist.itemAt(index))) {
                // Reached only when the paused item matches the track at the requested index, so
                // the prepared player resumes where it stopped instead of being rebuilt.
                player.start();
                setState(State.Playing);
            } else {
                // Every other case, including a PLAY while Playing or Preparing, rebuilds the
                // player for that index. play does nothing for an index where itemAt gives null.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // its process is killed; the null check above still guards the action lookup.
        return START_NOT_STICKY;
    }

    /**
     * After PREVIOUS or NEXT: a loaded track gives way to the new current one; without one only
     * the cursor moved.
     */
    private void changeTrack() {
        // Preparing, Playing and Paused all count as a loaded track, so skipping while paused
        // starts the new track playing.
        if (state != State.Stopped) {
            play(playlist.currentIndex());
        } else {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        }
    }

    /**
     * Plays track index of the playlist: an asset, the downloaded file, or the URL as a stream.
     */
    private void play(int index) {
        // The track is looked up before release, so an index with no item leaves the current
        // player untouched.
        AudioItem track = playlist != null ? playlist.itemAt(index) : null;
        if (track == null) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        item = track;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache map is looked up under the fixed name "audio_cache.dat". When no map of
            // that name is in memory (null), remote tracks stream from their URL.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            if (track.isAsset()) {
                // Asset paths are relative to the playlist's folder when it has one; for example,
                // folder "audio" and url "a.mp3" open "audio/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? track.url : playlist.folder + "/" + track.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need the descriptor once setDataSource has returned, so it
                // is closed here.
                fd.close();
            } else if (cacheMap != null && cacheMap.isCached(track.url)) {
                player.setDataSource(cacheMap.getFilePath(track.url));
            } else {
                streaming = true;
                player.setDataSource(track.url);
            }
        } catch (IOException e) {
            // A failed open reports an error and stops the service, so no broadcasts for the new
            // track are sent.
            sendError(getString(R.string.error_playing_track));
            stop();
            return;
        }
        // Preparing is set and the track broadcasts are sent before prepareAsync, so listeners
        // learn of the new track before onPrepared moves the state to Playing.
        setState(State.Preparing);
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, track.title);
        broadcastManager.sendBroadcast(intent);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // item is cleared along with the player, so hasTrack and currentTitle report nothing once
        // playback is released.
        item = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A PAUSE while Preparing does nothing, since PAUSE acts only on Playing, so a track that
        // finishes preparing starts playing.
        mp.start();
        setState(State.Playing);
    }

    /**
     * The next track per repeat and shuffle, or stop at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance picks the next index from the repeat and shuffle modes. False means playback has
        // run out, and the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError(getString(R.string.error_playing_track));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // The state is mirrored into the playlist so that any holder of the playlist object can
        // read the player's state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter has to list that
     * category to match.
     */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
