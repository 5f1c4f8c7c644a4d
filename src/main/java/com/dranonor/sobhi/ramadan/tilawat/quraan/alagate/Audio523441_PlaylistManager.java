/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it back, each on request by an action intent, and answers each request with
 * a local broadcast. Requests run one at a time on the worker thread in onHandleIntent. A loaded
 * or expanded playlist goes into a static field, and later expand and save requests read that
 * field, so they need an earlier successful load, expand or setCurrentPlaylist. Each status change
 * is kept in a field and also in private shared preferences, where the static query methods read
 * it. A cancel intent is handled in onStartCommand on the main thread, which flags the running
 * file or expander and stops the service.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523441_PlaylistManager extends IntentService {
    /**
     * Action strings are private, so code outside this class cannot name them directly;
     * onHandleIntent and onStartCommand choose work by comparing against them.
     */
    private static final String ACTION_LOAD = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast goes out through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED also carry EXTRA_STATUS holding a PlaylistStatus name.
     */
    public static final String PLAYLIST_LOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource-ID extras that are absent default to 0, and that 0 is passed unchanged to
     * getStringArray.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_KEY_PREFIX = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.";
    /**
     * When this extra is absent, onHandleIntent uses one day; a value of 0 turns the staleness
     * check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand and never cleared in this class, so it stays true for this instance
     * until it is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio523441_PlaylistManager() {
        super("Audio523441_PlaylistManager");
    }

    /**
     * Max age 0 disables the staleness check, so a playlist file loaded through this intent is
     * accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio523441_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param maxAgeMillisecs maxAge of 0 means never expires
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel arriving on the main thread can mark
        // this same object as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so age is measured from the start of the request.
                // Example: timestamp 1,000 and now 86,401,001 give an age of 86,400,001, above one
                // day (86,400,000), so the status becomes STALE; a negative age, from a timestamp
                // later than now, is also treated as stale.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // as the caller set it.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED) {
                    long ageMillisecs = now - playlistFile.timestampMillis;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that putStatus writes; returns UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences
                    .getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return EXTRA_PLAYLIST_KEY_PREFIX;
    }

    /**
     * Lets other code set the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //region Save playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING
        // through an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy does not mark the file as cancelled
            // in the middle of a save.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region Report error
    private void broadcastError(String filename, String playlistId) {
        // The broadcast reads the status field when it is sent, so callers set the status first;
        // the filename and playlist id extras are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    //region Life cycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before any request is
        // handled; the framework calls onCreate before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel a load or an expansion that is still in progress.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING
                || playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Unlike the file check above, cancelling the expander does not depend on the status.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is answered with an ERROR broadcast carrying
                // ERROR_LOADING, not PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancel that arrives after the playlist
                    // is built still reports CANCELLED_LOADING; an expander left over from an
                    // earlier request in this instance is checked too.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local, so a later setCurrentPlaylist does not
                // change the playlist used by this request.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.playlistId;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if saving was asked for, savePlaylist then
                    // rejects the null name with ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.playlistId);
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.title);
                                if (playlistExpander != null) {
                                    // The four arrays go to addTracks together, and the expander
                                    // holds the rules for how their entries line up.
                                    files = resources.getStringArray(files_res_id);
                                    titles = resources.getStringArray(titles_res_id);
                                    descriptions = resources.getStringArray(descriptions_res_id);
                                    trackTypes = resources.getStringArray(track_types_res_id);
                                    // Metadata is copied from the original playlist, so the
                                    // expanded playlist keeps its description, author, category
                                    // and language.
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.author = originalPlaylist.author;
                                    playlistExpander.category = originalPlaylist.category;
                                    playlistExpander.language = originalPlaylist.language;
                                    playlist = playlistExpander
                                            .addTracks(files, titles, descriptions,
                                                    trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while currentPlaylist and
                        // the broadcast playlist id come from the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving runs after the expanded broadcast, so the stored status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist, as when nothing has been loaded, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread; the cancel intent is still passed to super and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Called without a start id, so the service stops even with requests still queued,
                // and onDestroy follows.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region Query status
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion
        // isLoading, isSaving and isExpanding all return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The commit is synchronous, so the status is on disk before the next step of the request
     * runs; readStatus uses the same file name.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences =
                this.getSharedPreferences("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    //endregion
}
