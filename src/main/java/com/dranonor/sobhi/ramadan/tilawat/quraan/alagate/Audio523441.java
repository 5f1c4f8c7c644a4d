/*
 * Shows a playlist of tracks in a list with transport controls, and drives playback by binding to
 * AudioService and sending it action intents. It also binds AudioCacheService and runs a
 * background pass that lines up each track's cache status with the files on disk and the player's
 * state. The playlist comes either from four string-array resources or from the playlist manager
 * service, which loads, expands and saves it and reports back through local broadcasts. The fields
 * playlist, audioService and cacheService are shared by the UI callbacks, the service connections
 * and the receivers. onStart must bind the services and register the receivers, and onStop undoes
 * both, so every callback that uses a service checks it for null first.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Buttons report through onClick, and rows report taps and long-press menus through the two
 * PlaylistAdapter listener interfaces, so all user input in the list and the control bar reaches
 * this one class.
 */
public class Audio523441 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Stays -1 until onCreate finds this class in the activity_000_classes array; if no entry
   * matches it remains -1, and that value is what the share fallback hands to
   * ActivityTitles.titleFor.
   */
  int activityIndex = -1;
  /**
   * Used as a context-menu group id, so it has to differ from every other CONTEXT_MENU_ group
   * constant; onContextItemSelected chooses the action by group id alone.
   */
  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * Non-null only when the options menu was built while needRefresh was true; showRefreshAction
   * falls back to the progressWhenReady flag when it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Obtained in onCreate and used by onStart and onStop to register and unregister the three
   * receivers, which only see broadcasts sent inside this app.
   */
  private LocalBroadcastManager broadcastManager;

  // UI
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  /**
   * True while the track info dialog is up. The track* fields below hold that dialog's text:
   * showTrackInfo fills them, onPrepareDialog reads them, and they are saved with the instance
   * state so the dialog can be filled again after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll offset of the dialog's description area, captured in onSaveInstanceState and
   * re-applied through a posted scrollTo once the dialog is laid out.
   */
  int trackInfoScrollY;

  /**
   * Last text sent to setTrackTitle, even if the view was missing. Several places compare it with
   * the no_track string to decide whether the title may be overwritten or blanked.
   */
  private String statusText;

  // Music stuff
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

      serviceBound = true;
      refreshPlayerUi();

      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.State.Paused)
        startBlink();

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist or an empty one gets this activity's playlist, with autoplay
        // off so nothing starts merely from binding.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is reset to -1
        // after use so a later reconnection does not restart the same track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          reloadPending = false;
        } else if (reloadPending) {
          playTrack(0);
          reloadPending = false;
        }
      }
      // Icons are redrawn here because getShuffleMode and getRepeatMode can fall back to the
      // service's modes, which were unavailable before binding.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Wires the cache service: it moves the service onto the shared "audio_cache.dat" file, merges
   * this screen's own cache file into it, and then starts the sync task that reconciles track
   * statuses.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // Switch the service to the shared cache file, saving the one it had open
      AudioCacheService service = cacheService;
      // With a map already loaded, a different non-empty open file is saved before switching with
      // false, and an empty or null name switches with true. Without a map the switch always
      // passes false. Nothing happens when the shared file is already current.
      if (service.cacheMap != null) {
        if (!"audio_cache.dat".equals(service.currentFileName)) {
          if (service.currentFileName == null || service.currentFileName.length() <= 0) {
            service.switchCache("audio_cache.dat", true);
          } else {
            service.saveCache(service.currentFileName);
            service.switchCache("audio_cache.dat", false);
          }
        }
      } else
        service.switchCache("audio_cache.dat", false);

      // Merge this activity's own cache file into the shared one
      if (!AudioCacheService.isMarkedNotFound(service, "Audio523441_cache.dat")
          && !"Audio523441_cache.dat".equals(service.currentFileName)) {
        Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FILENAME",
            "Audio523441_cache.dat");
        loaderIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.MERGE_AND_DELETE", true);
        service.startService(loaderIntent);
      }
      // The activity reference is set before execute because doInBackground reads every field
      // through it. The task is kept in a field so onStop can cancel it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio523441.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      serviceHandle = null;
    }
  };

  private AudioService audioService;
  private AudioCacheService cacheService;
  private ServiceHandle serviceHandle;
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private Playlist playlist;

  private CacheSyncTask cacheSyncTask;

  /**
   * -1 means no track is waiting to be auto-played; onServiceConnected and refreshList consume any
   * value of 0 or more.
   */
  private int autoPlayTrack = -1;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist
   * exists and is carried through the instance state.
   */
  private boolean needRefresh;
  /**
   * Records a refresh request made before the menu item existed, so onCreateOptionsMenu can expand
   * the action once the menu is built.
   */
  private boolean progressWhenReady;
  /**
   * True when Playlist.hasSaved reports a saved playlist. onStop saves only in that case, and
   * onRestart reloads or re-expands only in that case.
   */
  private boolean playlistExpandable;
  private boolean reloadPending;

  private static boolean firstRun = true;
  private boolean pausedInstance;

  /**
   * Display rotation recorded in onCreate, or -1 when the window manager reports no default
   * display.
   */
  private int lastRotation = -1;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio523441_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getEventName() {
    return "audio_event";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A primaryColor of -1 means the swatch gave no color, so the control bar keeps its background.
   * The text color, which may also be -1, is passed on and applyThemeColors falls back to the
   * toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControlsLayout =
          findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
        musicControlsLayout.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Builds the screen, restores saved dialog and menu state, then either asks the playlist manager
   * for a saved playlist or builds the fixed one from resources. That choice decides whether the
   * playlist arrives now or later through PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean trackInfoShowing = false;
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio523441_activity_title);

    // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout instead
    // of the stub's. If inflation yields nothing, the stub is hidden so it takes no space.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
        stub.setVisibility(View.GONE);
    }

    // Each control is looked up and hooked to onClick only if the layout has it, so layouts
    // without some controls still work. The recycler view, by contrast, is not checked and must
    // exist.
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Finds this class's position by prefixing each array entry with the package name. For
    // example, with package "p" the entry "Audio523441" becomes "p.Audio523441". A class outside
    // the bare package prefix never matches and leaves the index at -1.
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < classNames.length; i++) {
        if (className.equals(prefix + classNames[i])) {
          index = i;
          break;
        }
      }
      activityIndex = index;
    }

    // A saved pendingItem means a track info lookup was running, so the screen counts as showing
    // track info even though the result dialog was never opened.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(BundleKeys.SHOWING_TRACK_INFO);
      trackInfoShowing = showingTrackInfo;
      lastBad7Html = savedInstanceState.getString(BundleKeys.LAST_BAD7_HTML);

      pendingItem =
          savedInstanceState.getParcelable(BundleKeys.GETTING_TRACK_INFO);

      if (pendingItem != null)
        trackInfoShowing = true;

      trackTitle = savedInstanceState.getString(BundleKeys.TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(BundleKeys.TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(BundleKeys.TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(BundleKeys.TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(BundleKeys.TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(BundleKeys.TRACK_INFO_DESCRIPTION);

      trackInfoScrollY = savedInstanceState.getInt(BundleKeys.TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(BundleKeys.STATUS_TEXT);
      // Puts the last status text back on the title view before any service state arrives, so a
      // rotation does not briefly show an empty title.
      if (statusText != null)
        setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean(BundleKeys.PROGRESS_WHEN_READY);
      needRefresh = savedInstanceState.getBoolean(BundleKeys.NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    reloadPending = false;

    // Only when no load is in progress: with a saved playlist a load is requested, and its result
    // arrives as a broadcast; otherwise the fixed playlist is built here and shown at once. The
    // max age is one day (86,400,000 ms) normally, or 0 while track info is showing.
    if (!Audio523441_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.hasSaved(this);
      if (playlistExpandable) {
        needRefresh = true;
        requestPlaylistLoad(!showingTrackInfo && !trackInfoShowing ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // The fixed playlist is built from four parallel resource arrays of files, titles,
        // descriptions and track types, using the saved shuffle and repeat modes so the list opens
        // in the user's last order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio523441/playlist_963456_838317_523441";
        expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
        Resources resources = getResources();
        expander.setTracks(
            resources.getStringArray(R.array.Audio523441_track_files),
            resources.getStringArray(R.array.Audio523441_track_titles),
            resources.getStringArray(R.array.Audio523441_track_descriptions),
            resources.getStringArray(R.array.Audio523441_track_types));
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null)
        needRefresh = playlistExpandable = Playlist.hasSaved(this);
      if (Audio523441_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    // Makes the hardware volume keys adjust the music stream on this screen even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.show(this, findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // Derive colors from the toolbar theme until the toolbar swatch is ready
    applyThemeColors(-1);
  }

  /**
   * The banner is shown again after the delayed ad load, because the call in onCreate may have
   * come before ads were ready.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBanner.show(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Filled from the swatch's primary color and used as the control bar background.
   */
  private int toolbarColor;
  /**
   * Both colors hold this default only until the first applyThemeColors call. updateShuffleIcon
   * and updateRepeatIcon read them, so those icon updates show the theme only after
   * applyThemeColors has run.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * Picks activeColor from the given text color, or from the toolbar theme's primary color when it
   * is -1. inactiveColor starts equal to it and becomes a mix of theme and active color when the
   * theme attribute is set. The controls are then tinted with these colors.
   */
  private void applyThemeColors(int textColor) {
    if (textColor != -1)
      activeColor = textColor;
    else {
      int style = ThemeUtils.themeAttrValue(this, R.attr.toolbar_theme);
      if (style != 0)
        activeColor = ThemeUtils.primaryColorOf(ThemeUtils.themeFor(this, style));
    }

    inactiveColor = activeColor;
    int style = ThemeUtils.themeAttrValue(this, R.attr.toolbar_theme);
    if (style != 0)
      inactiveColor = ThemeUtils.mixColor(ThemeUtils.themeFor(this, style), activeColor);

    ImageView playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(activeColor);
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(activeColor);
    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat icons get a mix of the toolbar theme and the active color
    ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(activeColor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled the share item is always shown as an icon in the toolbar; otherwise it
    // is removed so no empty entry remains.
    if (shareOptionEnabled) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenu.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else
      menu.removeItem(R.id.share);

    // The refresh item is kept only while needRefresh is true. A refresh started before the menu
    // existed is replayed here through showRefreshAction.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled stays false for the shuffle items and unknown ids, so those also go on to the
    // superclass handler after any mode change.
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      // The stop request goes to the service through an intent, not a direct call, and is silently
      // skipped when no service is bound.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      // The scroll position is saved first so the list returns to the same row once the expanded
      // playlist replaces the current one.
      case R.id.refresh:
        saveScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // The share text prefers the service's current title, unless it is the no_track placeholder,
      // plus its URL, then the local playlist's current item, then the activity title. For
      // example, title "T" with URL "u" gives the listening_to text for "T" followed by " u".
      case R.id.share:
        String textToSend = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.currentTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            textToSend = getString(R.string.listening_to, title);
          AudioItem audioItem = audioService.currentItem();
          if (audioItem != null && audioItem.hasUrl()) {
            if (textToSend.length() > 0)
              textToSend += " ";
            textToSend += audioItem.url;
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          AudioItem audioItem = playlist.currentItem();
          textToSend = describeTrack(audioItem);
        }

        if (textToSend.length() == 0)
          textToSend = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
        startActivity(sendIntent);
        handled = true;
        break;

      default:
        break;
    }

    if (handled)
      return true;

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio item matching the stored modes each time the menu opens, so changes made
    // with the toolbar icons show up here as well.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        MenuItem targetItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (targetItem != null)
          targetItem.setChecked(true);
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {
        int targetId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            targetId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            targetId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem targetItem = submenu.findItem(targetId);
        if (targetItem != null)
          targetItem.setChecked(true);
      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each entry uses a group id for the action and the track index as its item id;
   * onContextItemSelected relies on that split. The ringtone entry needs a phone radio, and track
   * info needs a non-null item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    if (playlist != null && playlist.isValidIndex(itemId)) {
      AudioItem audioItem = playlist.itemAt(itemId);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneMenuEnabled && canSetRingtone())
        menu.add(CONTEXT_MENU_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(CONTEXT_MENU_NOTIFICATION, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(CONTEXT_MENU_ALARM, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(CONTEXT_MENU_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the URL.
   * For example, title "T", artist "A" and year "Y" with no album gives "T (A, Y)". With no title
   * only the URL is used. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        text = audioItem.title;
        if (haveArtist || haveAlbum || haveYear) {
          text += " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum)
              text += ", " + album;
            if (haveYear)
              text += ", " + year;
          } else if (haveAlbum) {
            text += album;
            if (haveYear)
              text += ", " + year;
          } else if (haveYear)
            text += year;
          text += ")";
        }

        if (audioItem.hasUrl()) {
          if (text.length() > 0)
            text += " ";
          text += audioItem.url;
        }
      } else if (audioItem.url != null && audioItem.url.length() > 0)
        text = audioItem.url;
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    Intent sendIntent;
    boolean adapterDirty;

    // An item id of -1 belongs to no track, so the superclass handles it.
    int itemId = menuItem.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(menuItem);

    switch (menuItem.getGroupId()) {
      // Downloads a cacheable, non-live track and plays it when done. The play PendingIntent
      // carries the track index, playlist id, manager prefix, title and a second PendingIntent
      // that reloads the playlist JSON, so playback can start even if this screen is gone. Each
      // PendingIntent gets its own request code from RequestCodes.next().
      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYLIST_ID",
                  currentPlaylist.playlistId);
            playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYLIST_MANAGER_PREFIX",
                Audio523441_PlaylistManager.getKeyPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TITLE", title);
            Intent loadIntent = Audio523441_PlaylistManager.buildLoadIntent(this, "Audio523441_playlist.json");
            playIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly. Otherwise the same request goes out as a
              // DOWNLOAD intent with AUTOPLAY, which starts the cache service on its own.
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUTOPLAY_INTENT",
                    playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(itemId);
          if (audioItem != null) {
            // Only the item is stored here. showDialog leads to onPrepareDialog, which starts the
            // actual lookup for pendingItem.
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Setting a sound needs two grants in turn: write-settings first, through a system screen,
      // then storage through the runtime permission request. Both paths end in
      // checkPermissionAndSet.
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(RINGTONE_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, itemId);
          }
        }
        break;

      case CONTEXT_MENU_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, itemId);
          }
        }
        break;

      case CONTEXT_MENU_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSet(ALARM_PERMISSION_REQUEST, itemId);
          } else {
            requestWriteSettings(ALARM_PERMISSION_REQUEST, itemId);
          }
        }
        break;

      case CONTEXT_MENU_SHARE:
        sendIntent = null;

        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(itemId);
            if (audioItem != null) {
              String textToSend = describeTrack(audioItem);
              if (textToSend.length() == 0)
                textToSend = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));

              sendIntent = new Intent();
              sendIntent.setAction(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
            } else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (sendIntent != null)
            startActivity(sendIntent);
        }

        break;

      // Same cacheable, non-live check as the download entry, but without autoplay, so the file is
      // only stored.
      case CONTEXT_MENU_CACHE_SPACE_FOR_TRACK:
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(itemId);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
            if (cacheService == null) {
              sendIntent =
                  new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              sendIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI", audioItem.url);
              sendIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUTOPLAY", false);
              startService(sendIntent);
            } else
              cacheService.download(audioItem.url);
          }
        }
        break;

      case CONTEXT_MENU_CACHE_DELETE_TRACK:
        if (playlist != null) {
          AudioItem audioItem = playlist.itemAt(itemId);
          if (audioItem != null) {
            if (cacheService == null) {
              sendIntent =
                  new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              sendIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI", audioItem.url);
              startService(sendIntent);
            } else
              cacheService.delete(audioItem.url);
          }
        }
        break;

      // Only works while the cache service is bound, because the status check needs its cacheMap.
      // A cancel goes to FileDownloader only for queued or downloading URLs, tagged with the
      // current time and the open cache file name.
      case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.itemAt(itemId);
          if (audioItem != null) {
            AudioCacheService service = cacheService;
            String url = audioItem.url;
            if (service.cacheMap != null && url != null && url.length() > 0) {
              CacheItem.CacheStatus status = service.cacheMap.statusOf(url);
              if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.FileDownloader.action.CANCEL",
                    null, service.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.FROM_URI", url);
                cancelIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TIMESTAMP",
                    System.currentTimeMillis());
                cancelIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.AUDIO_CACHE_FILENAME",
                    service.currentFileName);
                service.startService(cancelIntent);
              }
            }
          }
        }
        break;

      // When the service is on this playlist, it is rewound to 0 before the status is cleared so
      // the track is no longer marked as playing from a cached position. The list is redrawn only
      // if a status was actually reset.
      case CONTEXT_MENU_CACHE_CLEAR_CACHE_FLAGS:
        adapterDirty = false;
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.canUse(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setStatus(playlist.urlAt(itemId), 0, CacheItem.CacheStatus.NONE);
            adapterDirty = true;
          } else if (cacheService != null) {
            cacheService.setStatus(playlist.urlAt(itemId), 0, CacheItem.CacheStatus.NONE);
            adapterDirty = true;
          }

          if (adapterDirty) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;

      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_START:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the service is playing this same playlist and the index is
      // usable, so a long-press here cannot stop a different screen's audio.
      case CONTEXT_MENU_PAUSE:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.canUse(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.canUse(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);

    }

    return true;
  }

  /**
   * Play always hands this playlist to the service first, so pressing it switches the service over
   * from any other playlist. Prev and next go to the service only when it is on this playlist;
   * otherwise they move the local current index and only the list highlight changes.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent serviceIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TRACK_INDEX",
            playlist != null ? playlist.currentIndex() : 0);
        serviceIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent serviceIntent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
      // ALL_TRACKS and back to OFF, each with a toast naming the new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }

  }

  /**
   * Negative ids come from rows with no position and are ignored.
   */
  @Override
  public void onItemClick(int itemId) {
    if (itemId < 0)
      return;
    playTrack(itemId);
    // Event name and title are computed for analytics but not sent anywhere
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The local current index is set first so the list highlights the row even if playback cannot
   * start. Nothing is sent unless the adapter has an item at that index and a service reference
   * exists.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Clearing the cached view makes refreshPlayerUi's null check true, which forces the title
      // to be rewritten for the new track.
      trackTitleView = null;
      // If the connection has dropped, the play intent is reused to bind again; onServiceConnected
      // then refreshes the UI, so the method returns here.
      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  /**
   * Starts an expansion in the playlist manager service. An empty expander is handed over through
   * the static setCurrentPlaylist, and the intent carries the resource ids of the four track
   * arrays. The result comes back as PLAYLIST_EXPANDED, and the manager saves to the JSON file
   * because SAVE_AFTER_EXPANDING is true.
   */
  private void expandPlaylist() {
    Intent managerIntent =
        new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio523441_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = "Audio523441/playlist_963456_838317_523441";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio523441_PlaylistManager.setCurrentPlaylist(expander.build());

    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio523441_track_files);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio523441_track_titles);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio523441_track_descriptions);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio523441_track_types);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILENAME",
        "Audio523441_playlist.json");
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(managerIntent);
    showRefreshAction();
  }

  /**
   * Callers pass a day (24 hours), or 0 when a track info dialog is being restored.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
    // turns the latter into an expansion.
    Intent managerIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.LOAD",
        null, this, Audio523441_PlaylistManager.class);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILENAME",
        "Audio523441_playlist.json");
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(managerIntent);
  }

  /**
   * Created during construction on the main thread, so posted runnables run there. Task callbacks
   * post dialog changes through it.
   */
  final private Handler handler = new Handler();

  /**
   * These codes are the runtime permission request codes and also the values of
   * pendingRequestCode; checkPermissionAndSet and onRequestPermissionsResult map each one to a
   * RingtoneManager type.
   */
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int ALARM_PERMISSION_REQUEST = 3;
  /**
   * The request and track index wait here while the user is away on the write-settings screen or a
   * permission prompt; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;

  /**
   * The running metadata or tag lookup. It is cancelled when the progress dialog is cancelled or
   * the activity is destroyed, and showTrackInfo clears it once a result arrives.
   */
  PendingTask pendingTask;
  /**
   * Clears the pending state at once, then on the main thread swaps the progress dialog for the
   * info dialog. With metadata, the title gains the stream description after a blank line and a
   * status block lists listeners and bitrate. Without it, only the title and the item's
   * description remain. Artist, album and year are always blanked, so those sections stay hidden.
   */
  private void showTrackInfo(final AudioItem pendingItem, final StreamMetadata metadata) {
    pendingTask = null;
    // The parameter shadows the field here, so this line clears the field while the runnable below
    // still uses the parameter.
    this.pendingItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String LF = System.getProperty("line.separator");

              if (metadata != null && metadata != StreamMetadata.empty()) {
                if (metadata.getDescription().length() > 0)
                  trackTitle = pendingItem.title + LF + LF + metadata.getDescription();
                else
                  trackTitle = pendingItem.title;

                trackShoutcast =
                    getString(metadata.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                        + LF
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                        metadata.uniqueListeners)
                        + LF
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + LF
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + LF
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
              } else {
                trackTitle = pendingItem.title;
                trackShoutcast = "";
              }

              trackArtist = "";
              trackAlbum = "";
              trackYear = "";
              trackDescription = pendingItem.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);

              differsFromLastHtml(pendingItem.url);
            }
          });
    }
  }

  /**
   * True for a non-null URL that differs from lastBad7Html. onPrepareDialog uses it to decide
   * whether a live stream's metadata is fetched or an empty result is shown.
   */
  private boolean differsFromLastHtml(String url) {
    return url != null && !url.equals(lastBad7Html);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * cancelling through the back key goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * These are managed dialogs created once per id. The info dialog's view is kept in trackInfoView
   * so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Either
   * way of closing it clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so a
            // later request creates a fresh one.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section is a heading, a divider line and a text view, shown together when its value is
    // non-empty and hidden together otherwise, so empty fields leave no blank headings.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
              : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the dialog has been laid out
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starts the lookup suited to the item: stream metadata for a live item whose URL passes
      // differsFromLastHtml, tags from the asset's file descriptor for assets, and tags from the
      // URL otherwise. Each path returns right after starting its task, and every result goes
      // through showTrackInfo.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.trackType.isLive()) {
          if (differsFromLastHtml(item.url)) {
            this.pendingItem = item;
            PendingTask.Listener streamListener = new PendingTask.Listener() {
              @Override
              public void onResult(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            StreamMetadataTask metadataTask = new StreamMetadataTask(streamListener);
            pendingTask = metadataTask;
            metadataTask.execute(new String[]{item.url});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        this.pendingItem = item;
        PendingTask.Listener tagListener = new PendingTask.Listener() {
          @Override
          public void onResult(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
          }
        };
        if (item.isAsset()) {
          AssetTagTask assetTask = new AssetTagTask(tagListener);
          pendingTask = assetTask;
          try {
            String url = item.url;
            String folder = playlist.folder;
            // A non-empty playlist folder is joined in front of the URL; for example, folder
            // "audio" and URL "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, StreamMetadata.empty());
                }
              });
            }
            return;
          }
        }

        FileTagTask fileTask = new FileTagTask(tagListener);
        pendingTask = fileTask;
        fileTask.execute(new String[]{item.url});
        return;
      }

      // With no pending item there is nothing to look up, so the progress dialog is removed on the
      // next loop pass instead of staying open.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Remembers the request, then asks the user to approve opening the system write-settings screen
   * for this package with request code 50; onActivityResult resumes from there. Declining or
   * cancelling clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int itemId) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = itemId;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:" + Audio523441.this.getPackageName()));
                startActivityForResult(permissionIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Without the storage grant, the request goes straight to the system when no rationale is due,
   * or through an explaining dialog first. With the grant, the sound is set at once and the
   * pending values are cleared.
   */
  private void checkPermissionAndSet(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      } else {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode is read here rather than requestCode, since the dialog
                    // answer comes later and the field holds the same value.
                    ActivityCompat.requestPermissions(Audio523441.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      }
    } else {
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The result carries only the request code, so the track comes from pendingTrackIndex. An empty
   * results array, as after an interrupted prompt, sets nothing. The pending values are cleared in
   * every case.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_PERMISSION_REQUEST:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_PERMISSION_REQUEST:
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Code 50 marks the return from the write-settings screen. If the user granted it, the flow
    // moves on to the storage check with the remembered request; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Before API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
      Settings.System.canWrite(this) : true;
  }

  /**
   * PHONE_TYPE_NONE means the device has no phone radio, so a ringtone makes no sense. A missing
   * telephony manager is treated as able.
   */
  private boolean canSetRingtone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
      return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    else
      return true;
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws, and only those
   * three constants are passed in.
   */
  private String getSoundTypeName(int soundType) {
    int stringId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(stringId);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order that external storage is mounted, the playlist exists, the index is valid, the
   * track is not live, and a ringtone is possible when one is requested. Each failed check shows
   * its own toast. Success hands the item, folder and type to SetRingtoneService.
   */
  private void setAsSound(int itemId, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem =
            playlist.isValidIndex(itemId) ? playlist.itemAt(itemId) : null;
        if (audioItem != null) {
          if (!audioItem.trackType.isLive()) {
            if (canSetRingtone() || soundType != RingtoneManager.TYPE_RINGTONE) {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.AUDIO_ITEM",
                  audioItem);
              ringtoneIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              ringtoneIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.RINGTONE_TYPE",
                  soundType);
              startService(ringtoneIntent);
            } else
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Stores the first fully visible row in this activity's own preferences, using 0 when no row is
   * fully visible (-1), as with an empty list. The player state and current track are stored
   * alongside it, and commit writes synchronously before the screen goes away.
   */
  private void saveScroll() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Only the row index is read back; the default of 0 starts a first visit at the top.
   */
  private void restoreScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(firstVisible);
    }
  }

  /**
   * Creates the adapter on first use and only swaps its playlist afterwards, so the list keeps its
   * view state. A waiting autoplay track, or track 0 on reload, starts only when the service is
   * active, or paused on a different playlist, since && binds tighter than ||.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matched = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() || audioService.isPaused() && !matched)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        reloadPending = false;
      } else if (reloadPending) {
        boolean matched = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() || audioService.isPaused() && !matched)
          playTrack(0);
        reloadPending = false;
      }
    }
  }

  /**
   * One Toast is reused, so quick mode toggles replace the text instead of queueing several
   * toasts.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Sequential mode resets the drawable and uses inactiveColor. Shuffle keeps the drawable and
   * uses activeColor, so only the tint shows the change.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Only ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
   * and is told apart from OFF by the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A missing key gives SEQUENTIAL, so null comes back only when the preferences object is null. A
   * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    return
        prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Applies the mode to both this playlist and the service's. When shuffling, the service copies
   * this playlist's order if the lengths agree or the service has no items, so the list and
   * playback follow the same order. For example, 10 items on both sides with an order of size 10
   * are copied; otherwise the service regenerates its own.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.regenerateIfNeeded();
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse this activity's shuffled order when it fits the service playlist
        boolean copied = false;
        if (playlist != null && playlist.order != null
            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
            || playlist.order.size() == servicePlaylist.items.size())) {
          servicePlaylist.order = new ArrayList<>(playlist.order);
          copied = true;
        }
        if (!copied)
          servicePlaylist.regenerateIfNeeded();
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * The service is set directly so the change affects the track already playing, and the choice is
   * persisted so new playlists pick it up through getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0)
      showToast(toastMsg);
  }

  /**
   * In the shown callers, playlist has already been set to newPlaylist, so the field comparison is
   * between the new playlist and the service's. If they differ and the service playlist matches
   * the new one, the service's track is found in the new list, first by equals, then by
   * case-insensitive URL, and made current. The new playlist is then handed to the service, unless
   * the match check returned early.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        boolean same = true;
        if (playlist != servicePlaylist) {
          if (playlist != null) {
            if (!ObjectUtils.areEqual(servicePlaylist.name, playlist.name)
                || !ObjectUtils.areEqual(servicePlaylist.playlistId, playlist.playlistId)
                || !ObjectUtils.areEqual(servicePlaylist.title, playlist.title)
                || !ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
                || !ObjectUtils.areEqual(servicePlaylist.expandMode, playlist.expandMode)
                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                || !ObjectUtils.areEqual(servicePlaylist.options, playlist.options)
                || !ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
                || !ObjectUtils.areEqual(servicePlaylist.order, playlist.order))
              same = false;
          } else
            same = false;
        }

        if (!same) {
          if (!servicePlaylist.matches(newPlaylist))
            return;

          // Find the track the service is on within the new playlist
          int index = servicePlaylist.currentIndex();
          // The service's own index is trusted only if the item at it is still the service's
          // current item; otherwise the search below runs.
          if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.currentItem())) {
            AudioItem currentItem = audioService.currentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String url = currentItem.url;
                if (newPlaylist.items != null && url != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the service's state lets the list show the right playing or paused marker
        // without waiting for a broadcast.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * A named file, so every screen that opens this name shares the shuffle and repeat modes; scroll
   * data instead goes to getPreferences, which is per-activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * The stored preference wins. The playlist, the service and OFF are tried in that order only
   * when preferences are unavailable.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatPref();
    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShufflePref();
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Set when bindService is issued and before onServiceConnected arrives. It keeps onStart from
   * binding twice and lets onStop unbind a connection that is still pending.
   */
  boolean bindRequested;
  private boolean serviceBound = false;
  private boolean cacheBound;
  /**
   * The seek bar is looked up on every call because onStop clears it. When the service is on this
   * playlist, it shows the title, position and duration (-1 shows "0:00") and starts the
   * once-a-second progress updates while playing. Otherwise everything resets to the no-track
   * state and the list is redrawn.
   */
  private void refreshPlayerUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null)
      return;

    int progress = 0;
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is rewritten only when the cached view was dropped, nothing was ever set, or
        // it still shows no_track, so texts like error messages are not overwritten on each
        // refresh.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.currentTitle());

        String time;
        progress = audioService.getPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          time = TimeFormat.format(progress);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);

        progress = audioService.getDuration();
        time = progress != -1 ? TimeFormat.format(progress) : "0:00";
        setTotalTime(time);

        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      } else
        seekBar.setProgress(0);

      // Only touches made by the user seek, and only when the service is on this playlist;
      // progress set from code leaves playback alone.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
          if (fromTouch && audioService != null) {
            if (isPlayingThisPlaylist())
              audioService.seekTo(progress);
            setCurrentTime(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }

  }

  /**
   * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE intent,
   * since the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent managerIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.action.SAVE",
        null, this, Audio523441_PlaylistManager.class);
    managerIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.FILENAME",
        "Audio523441_playlist.json");

    Audio523441_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  /**
   * False whenever the cache service is unbound or the name is empty, so a missing binding reads
   * as a missing file.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * Runs off the main thread over every track, using the activity set before execute. It drops
   * stale loaded flags for kept files that vanished, confirms or resets DOWNLOADED entries against
   * disk, starts queued downloads, marks stale playing entries as STOPPED, and writes the current
   * track's live status. It returns whether anything changed, so the list is redrawn only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio523441 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (activity.playlist != null && activity.cacheService != null) {
        String status = Environment.getExternalStorageState();
        // Read-only media counts as ready because the task only checks whether files exist.
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(status)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
        boolean canDownload = NetworkUtils.canDownload();
        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentAudioItem =
              playingPlaylist ? activity.audioService.currentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.itemAt(i);
            if (audioItem == null)
              continue;
            String url = audioItem.url;
            // URLs are compared after normalizeUrl and without regard to case, so small
            // differences in spelling still match the playing track.
            boolean isCurrentTrack =
                currentAudioItem != null &&
                    audioItem.url != null && currentAudioItem.url != null &&
                    AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentAudioItem.url));
            if (activity.cacheService.isCached(url)) {
              CacheItem record = activity.cacheService.getItem(url);
              if (record.keep) {
                boolean exists = externalStorageReady && activity.cachedFileExists(record.fileName);
                if (!exists) {
                  activity.cacheService.setLoaded(url, false);
                  changed = true;
                }
              } else if (record.status == CacheItem.CacheStatus.DOWNLOADED) {
                boolean exists = externalStorageReady && activity.cachedFileExists(record.fileName);
                if (exists) {
                  activity.cacheService.setLoaded(url, true);
                } else
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                changed = true;
              }

              CacheItem.CacheStatus cacheStatus = record.status;
              // Queued tracks start downloading only when NetworkUtils allows it. A track left as
              // PLAYING or STREAMING that is not the service's current one is marked STOPPED so
              // the list no longer shows it as active.
              if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                if (audioItem.isCacheable() && !audioItem.trackType.isLive())
                  activity.cacheService.download(audioItem.url);
              } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                         cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                  (!playingPlaylist || !isCurrentTrack)) {
                activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                changed = true;
              }
            }

            // Updates to currently playing track
            if (playingPlaylist && isCurrentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming())
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                else
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the disk checks run, since there is no current track to compare
          // with.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.itemAt(i);
            if (audioItem == null)
              continue;
            String url = audioItem.url;
            if (activity.cacheService.isCached(url)) {
              CacheItem record = activity.cacheService.getItem(url);
              if (record.keep) {
                boolean exists = externalStorageReady && activity.cachedFileExists(record.fileName);
                if (!exists) {
                  activity.cacheService.setLoaded(url, false);
                  changed = true;
                }
              } else if (record.status == CacheItem.CacheStatus.DOWNLOADED) {
                boolean exists = externalStorageReady && activity.cachedFileExists(record.fileName);
                if (exists) {
                  activity.cacheService.setLoaded(url, true);
                } else
                  activity.cacheService.setStatus(url,
                      CacheItem.CacheStatus.NONE);
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Resets the blinker and forces the time visible, since a blink tick may have left it hidden.
   */
  private void resetBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.reset();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The running flag keeps repeated Paused broadcasts from scheduling a second chain of blink
   * ticks.
   */
  private void startBlink() {
    if (blinker != null && !blinker.running) {
      blinker.handler.postDelayed(blinker.task, blinker.interval);
      blinker.running = true;
    }
  }

  private void resetProgress() {
    if (seekBar == null)
      seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Pause shows only when playing and the service is on this playlist, and exactly one of the two
   * buttons is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text survives into
   * onSaveInstanceState.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  /**
   * Moves the seek bar once a second and reschedules itself only while playing. The chain ends
   * when the service reference or the seek bar is null, which onStop brings about by clearing
   * seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      int progress = 0;
      String time;

      if (audioService == null)
        return;

      if (seekBar != null) {
        progress = audioService.getPosition();
        if (progress != -1) {
          seekBar.setProgress(progress);
          time = TimeFormat.format(progress);
        } else {
          seekBar.setProgress(progress);
          time = "0:00";
        }
        setCurrentTime(time);
      }

      if (seekBar != null && audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000);
    }
  };

  /**
   * Saves an expandable playlist unless a save is already running, cancels the sync task, unbinds
   * both services, unregisters all three receivers, and drops cached views so the next start looks
   * them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save playlist
    if (playlistExpandable && !Audio523441_PlaylistManager.isSaving(this))
      savePlaylist();

    // Stop cacheSyncTask
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind service, also while its connection is still pending
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // cacheBound may be true from the bindService result before connection, so this also releases
    // a pending cache binding.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister AudioServiceReceiver
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    // Unregister SetRingtoneReceiver
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister PlaylistManagerReceiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * Cancels any running lookup so its callback cannot post dialogs to a destroyed activity, and
   * drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Binds the player with a START intent unless a binding exists or is pending, and binds the
   * cache service, storing whether the bind was accepted. Both then report through their
   * connections. The receivers are registered, and the UI refresh shows the no-track state until
   * onServiceConnected fills it in.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.audio.action.START",
          null, this, AudioService.class);
      serviceIntent.putExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      cacheBound = bindService(new Intent("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.AudioCache.action.START",
          null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Register AudioServiceReceiver
    if (serviceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null)
        broadcastManager.registerReceiver(serviceReceiver, intentFilter);
    }

    // Register SetRingtoneReceiver
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter =
          new IntentFilter("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
    }

    // Register PlaylistManagerReceiver
    if (playlistReceiver == null) {
      IntentFilter playlistIntentFilter =
          new IntentFilter("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
    }

    refreshPlayerUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // The scroll position is saved on every pause, not only on stop, so it survives the process
    // being killed while in the background.
    super.onPause();
    saveScroll();
    pausedInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change between onStop and onDestroy; onPause sets the flag
    // back to false.
    pausedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Only expandable playlists refresh here. A stored EXPANDED status runs the expansion again and
   * SAVED reloads with a one-day max age; any other status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdBanner.refresh();
      PlaylistStatus playlistStatus = Audio523441_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null)
      savedInstanceState.putParcelable(BundleKeys.GETTING_TRACK_INFO, pendingItem);
    savedInstanceState.putString(BundleKeys.LAST_BAD7_HTML, lastBad7Html);
    savedInstanceState.putBoolean(BundleKeys.SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // key is left out and onCreate reads back 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(BundleKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    savedInstanceState.putString(BundleKeys.TRACK_INFO_TITLE, trackTitle);
    savedInstanceState.putString(BundleKeys.TRACK_INFO_ALBUM, trackAlbum);
    savedInstanceState.putString(BundleKeys.TRACK_INFO_ARTIST, trackArtist);
    savedInstanceState.putString(BundleKeys.TRACK_INFO_YEAR, trackYear);
    savedInstanceState.putString(BundleKeys.TRACK_INFO_SHOUTCAST, trackShoutcast);
    savedInstanceState.putString(BundleKeys.TRACK_INFO_DESCRIPTION, trackDescription);

    savedInstanceState.putBoolean(BundleKeys.PROGRESS_WHEN_READY, progressWhenReady);
    savedInstanceState.putBoolean(BundleKeys.NEED_REFRESH, needRefresh);
    savedInstanceState.putBoolean(BundleKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    savedInstanceState.putString(BundleKeys.STATUS_TEXT, statusText);
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise progressWhenReady stays
   * true so onCreateOptionsMenu can do it later.
   */
  private void showRefreshAction() {
    boolean startProgress = true;
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      startProgress = false;
    }

    progressWhenReady = startProgress;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null)
      refreshMenuItem.collapseActionView();
    progressWhenReady = false;
  }

  /**
   * Gates the broadcast receiver, the prev and next buttons, seeking and the pause button, so
   * another screen's playback never drives this screen's controls.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's playlist, re-apply
   * this screen's modes, sync the service, redraw the list and icons, and hand the playlist to the
   * service when it was on it or had none. NOT_LOADED falls back to an expansion, and an
   * ERROR_EXPANDING status stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced, so it reflects whether the service was on the
        // old list or had none.
        boolean playingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Keep the modes chosen in this activity on the loaded playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistRefreshed = Audio523441_PlaylistManager.getCurrentPlaylist();
        if (playlistRefreshed != null) {
          playlist = playlistRefreshed;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Only the load path saves here; expansions were asked to save on the manager's side.
          savePlaylist();
          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlayerUi();

          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.State.Paused)
            startBlink();
        }

      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Keep the modes chosen in this activity on the expanded playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistRefreshed = Audio523441_PlaylistManager.getCurrentPlaylist();
        if (playlistRefreshed != null) {
          playlist = playlistRefreshed;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshAction();
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.Audio523441.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusName =
            intent.getStringExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.PlaylistManager.extra.STATUS");
        if (playlistStatusName != null) {
          // valueOf throws if the status extra is not a constant name; a missing extra skips the
          // switch entirely.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Group ids for the context menu; all must be distinct, including CONTEXT_MENU_TRACK_INFO,
   * because onContextItemSelected switches on the group id.
   */
  private static final int CONTEXT_MENU_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_CACHE_SPACE_FOR_TRACK = 12;
  private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_START = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_CACHE_CLEAR_CACHE_FLAGS = 18;
  private static final int CONTEXT_MENU_CACHE_DELETE_TRACK = 19;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;

  /**
   * Starts as STREAM and is replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Each flag is checked both when the context or options menu is built and again when its item is
   * handled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * The track whose info is being looked up. It is saved as a Parcelable so, after recreation,
   * onPrepareDialog can restart the lookup when the progress dialog is shown again.
   */
  AudioItem pendingItem;

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      // If we're not playing _this_ playlist, don't do anything.
      if (!isPlayingThisPlaylist())
        return;

      // valueOf throws if the STATE extra is missing or unknown. Preparing shows pause and clears
      // the time. Stopped resets the progress and blanks a real title. Playing runs a full
      // refresh, which restarts the progress updates. Paused starts blinking the time.
      if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateName =
            intent.getStringExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.STATE");
        intent.getIntExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.PLAYER_TYPE", 0);
        switch (AudioService.State.valueOf(playerStateName)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.currentTitle());
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }

        // Refresh playlist to update playing track indicators
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek updates are applied only while the seek bar exists, meaning between onStart's
        // refresh and onStop.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.SEEK_POSITION",
              0);
          String currentTime;
          seekBar.setProgress(seekPosition);
          currentTime = TimeFormat.format(seekPosition);
          setCurrentTime(currentTime);
        }
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. Real text that arrives after a stop is
        // blanked, unless the title already shows the placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null &&
            audioService.getState() == AudioService.State.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          nowPlayingText = "";
        setTrackTitle(nowPlayingText);
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.broadcast.ERROR".equals(action)) {
        String error =
            intent.getStringExtra("com.dranonor.sobhi.ramadan.tilawat.quraan.alagate.extra.ERROR_MESSAGE");

        // A null message leaves the title alone; any other error text replaces it until the next
        // state change.
        if (error != null)
          setTrackTitle(error);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Keys for onSaveInstanceState and the matching reads in onCreate; renaming one loses that value
   * across a recreation.
   */
  static class BundleKeys {
    public static final String LAST_BAD7_HTML = "LastBad7Html";
    public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH =  "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATUS_TEXT = "StatusText";
  }

  /**
   * Saved and restored with the instance state and compared with live track URLs in
   * differsFromLastHtml. volatile makes writes visible across threads.
   */
  volatile String lastBad7Html;

  /**
   * Flipped on every blink tick, so the time view alternates between shown and hidden.
   */
  private boolean blinkOn = false;

  // Blinks the current time while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // INVISIBLE keeps the view's space, so the control bar does not shift while the time
        // blinks.
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
}
