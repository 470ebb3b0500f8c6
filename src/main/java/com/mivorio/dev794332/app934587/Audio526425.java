/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and play states. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so service state reaches the screen only between those calls. The playlist is
 * either built at once from four resource arrays or requested from Audio526425_PlaylistManager;
 * the manager hands its result back through a static shared playlist and a broadcast. Track info
 * is a two-dialog flow: a context menu item opens a progress dialog, onPrepareDialog starts a
 * metadata task, and onTrackInfoResult opens the info dialog. Setting a track as ringtone,
 * notification or alarm first passes the write-settings check and then the storage permission
 * before SetRingtoneService is started.
 */
package com.mivorio.dev794332.app934587;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as its own click listener and as both the row click and row menu listener of
 * PlaylistAdapter; refreshPlaylistView passes this activity in for all three roles when it creates
 * the adapter.
 */
public class Audio526425 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

  /** Shows the track info obtained for the selected item */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Id of the indeterminate progress dialog for track info; showing it is what starts the metadata
   * fetch, in onPrepareDialog.
   */
  private static final int DIALOG_GETTING_STREAM_INFO = 3;

  /**
   * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
   * carries the row position. The ringtone, notification and alarm ids double as the storage
   * permission request codes, so they must stay distinct from each other and from any other
   * request code passed to requestPermissions.
   */
  private static final int Context_Menu_Group_Ringtone = 1;
  private static final int Context_Menu_Group_Notification_Sound = 2;
  private static final int Context_Menu_Group_Alarm_Sound = 3;
  private static final int Context_Menu_Group_Share = 4;
  private static final int Context_Menu_Group_Item_Selected = 6;
  private static final int Context_Menu_Group_Download = 11;
  private static final int Context_Menu_Group_Queue = 12;
  private static final int Context_Menu_Group_Cancel = 13;
  private static final int Context_Menu_Group_Play = 14;
  private static final int Context_Menu_Group_Resume = 15;
  private static final int Context_Menu_Group_Pause = 16;
  private static final int Context_Menu_Group_Stop = 17;
  private static final int Context_Menu_Group_Restart = 18;
  private static final int Context_Menu_Group_Delete = 19;

  /**
   * Request code of the system write-settings screen; onActivityResult acts only on this code.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * File name given to the playlist manager for loading, saving and expanding, and for the load
   * intent attached to a download.
   */
  private static final String PLAYLIST_FILENAME = "Audio526425_playlist.json";

  private static boolean enabledFlag = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // Customized part of user interface
  private int toolbarColor;
  /** Tracks whether the new track title should be displayed */
  private String statusText;
  private AudioService audioService; // Service for playing remote streams and cached local files.
  /**
   * Each receiver field is created and registered in onStart and set back to null in onStop; the
   * null check in onStart is what keeps a receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one reconciliation task runs at a time: syncCacheStates cancels the previous one
   * before starting another, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog, and
   * read for its scroll offset in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog; saved with the instance state, applied by a posted
   * scrollTo in onPrepareDialog, and set to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by fillTrackInfo and kept in the saved bundle, so a recreated
   * activity can refill the info dialog without fetching again; empty or null values hide their
   * sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** The AudioItem whose track info is being retrieved. */
  AudioItem pendingTrackItem;
  /**
   * The metadata task in flight; cancelled when the progress dialog is cancelled and in onDestroy,
   * and cleared when a result arrives.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * Compared with a live stream's url by isNewTrackInfo; an equal url skips the stream fetch. It
   * is saved and restored under the "LastBad7Html" key.
   */
  volatile String failedStreamUrl;
  /**
   * True when the playlist comes from the playlist manager instead of the resource arrays; it
   * decides whether onStop saves and whether onRestart reloads or expands.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track starts once both a playlist and the service are present;
   * onServiceConnected and refreshPlaylistView clear it after acting on it.
   */
  private boolean autoLoadPending;
  /**
   * Set when the instance is retained over a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;

  // RecyclerView and associated classes
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item while the menu exists, or null; showRefreshButton and hideRefreshButton
   * swap its action view for a spinner and back.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the menu was created, so onCreateOptionsMenu can show
   * the spinner once the item exists.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; it follows playlistExpandable.
   */
  private boolean needRefreshAction;
  // If true, then track info dialog is displayed when activity restarts.
  boolean showingTrackInfo;
  /**
   * The playlist on screen. When the service holds a playlist for the same id, this field is
   * pointed at the service's instance so index and mode changes reach both.
   */
  private Playlist currentPlaylist;
  private CacheStatusListener cacheStatusListener;

  /** Progress slider */
  private SeekBar seekBar;
  /** Displays the elapsed track playing time */
  private TextView currentTimeView;
  /** Displays the total track playing time */
  private TextView totalTimeView;
  /** Displays the currently playing track's title */
  private TextView trackTitleView;
  /**
   * Play and pause share one slot: updateControlButtons makes exactly one of the two visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means the app name resource id has not been looked up yet.
   */
  int appNameId = -1;
  /**
   * The pending sound action (a context menu group id) and its row, kept across the permission
   * dialogs and the settings screen; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * One toast is reused so a new mode message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Starting tints, replaced by applyThemeColors; accentColor marks active controls and
   * inactiveColor the shuffle and repeat indicators when off.
   */
  int accentColor = 0xDFFFFFFF;
  int inactiveColor = 0xDFFFFFFF;
  /**
   * audioServiceBinding is set as soon as bindService is asked for and tells onStop to unbind;
   * audioServiceBound turns true only when the connection arrives.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * Next visibility the blink will apply to the elapsed time; flipped on every tick.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity, so its looper is the main thread; results from background tasks are
   * posted through it to touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded at creation, -1 if no display was found.
   */
  private int rotationAtStart = -1;
  /** The track index to play automatically, passed with the starting intent. */
  private int autoPlayTrackIndex = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is a LocalBinder holding the service instance, so the cast only works while the
      // service runs in this process.
      audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
      audioServiceBound = true;
      updatePlayerUi();
      isSeekBarRequired();
      // A paused session of this playlist gets the elapsed-time blink back after reconnecting.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      // A non-empty service playlist with the same id replaces the local reference, so both sides
      // share one object; an empty service instead receives the local playlist, so playback
      // commands sent later have something to play.
      if (currentPlaylist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          // Replace reference to local playlist with the one in the audio service.
          if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
            currentPlaylist = audioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumeEnabled(stopAfterCurrent());
            stopAfterCurrent();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          // Save the current playlist in the empty AudioService instance.
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(stopAfterCurrent());
        }
        stopAfterCurrent();

        // An index from the starting intent wins over autoLoadPending; each is cleared after use
        // so reconnecting does not start playback again.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoLoadPending = false;
        } else if (autoLoadPending) {
          playTrack(0);
          autoLoadPending = false;
        }
      }
      // Display the current player modes
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The cache service is prepared with its two file names before syncCacheStates, because
      // CacheSyncTask does nothing while audioCacheService is null.
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio526425_cache.dat");
      syncCacheStates();
      stopAfterCurrent();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheStatusListener = null;
      stopAfterCurrent();
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the elapsed time between visible and invisible; stopTimeBlink stops the
      // ticks and leaves the view visible.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Redraws the slider and elapsed time, then re-posts itself one second later while the service
   * is playing; it stops once playback stops or once onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the text then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isSeekBarRequired();
      }
    }
  };

  /** Reconciles the rows' cache entries again, replacing a run that has not finished. */
  private void syncCacheStates() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    // The task reads the activity through its field, so the field is set before execute starts
    // doInBackground.
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  // See also the activity_000_classes array in the resources of this app.
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio526425_activity_title);
  }

  @Override
  protected void setContentView() {
    // Uses the audio_main layout; the lookups in onCreate expect the recycler and the
    // music_controls stub in it.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // All receivers of this screen are registered with this local manager, so they only get
    // broadcasts sent inside this app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio526425_activity_title);

    // With NO_ID as inflated id, the inflated root keeps the id from its own layout, which
    // onToolbarSwatchReady looks up as R.id.music_controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Missing buttons leave their field null; updateControlButtons repeats the lookup later.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; it is used without a null check here and in many
    // handlers.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    // Restore the state if it was rotated.
    boolean showTrackInfo;
    // A saved "GettingTrackInfo" item means a fetch was running, so it counts as showing track
    // info for the playlist load below; the progress dialog itself comes back through the
    // managed-dialog mechanism.
    if (savedInstanceState != null) {
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showTrackInfo;
      this.failedStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // A title restored from the bundle is written back to the view at once, before the service
      // connects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showTrackInfo = false;
    }

    final Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoLoadPending = false;

    // With the manager idle, an expandable playlist is requested asynchronously and arrives as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the four resource arrays are
    // read here, with the stored shuffle and repeat modes.
    if (!Audio526425_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526425_track_types,
          R.array.Audio526425_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Reload the playlist if it is more than a day old, unless track info is being shown.
        loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist gives the same id, so a playlist built here and one built by the manager
        // count as the same playlist.
        builder.id = "Audio526425/playlist_934587_794332_526425";
        Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio526425_track_files,
            R.array.Audio526425_track_titles, R.array.Audio526425_track_descriptions,
            R.array.Audio526425_track_types);
        loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        loadedBuilder.playMode = getPlaylistMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.sourceClassName = getClass().getName();
        currentPlaylist = loadedBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, a fresh start computes both flags from the resources; a
      // recreated activity keeps the restored values instead.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio526425_track_types, R.array.Audio526425_track_files);
      }
      // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
      // it.
      if (Audio526425_PlaylistManager.isExpanding(this)) {
        showRefreshButton();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotationAtStart = display.getRotation();
    }

    // -1 asks applyThemeColors to take the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * textColor -1 selects the toolbar theme's primary color as accent; any other value is used as
   * is. The inactive color starts equal to the accent and becomes the theme's secondary color when
   * a toolbar theme exists. Transport buttons and texts get the accent; shuffle and repeat start
   * inactive and are repainted by mode later.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      accentColor = textColor;
    }
    inactiveColor = accentColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
    }

    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(accentColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(accentColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no background color was found, so only the control colors are updated.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  private static String getEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    this.playerMode = PodcastPreferences.getPlayerMode(this);

    // Both services are bound together under one flag, so onStop unbinds them together;
    // BIND_AUTO_CREATE starts a service that is not running yet.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      final Intent serviceIntent = new Intent("com.mivorio.dev794332.app934587.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // The actions listed here are the ones AudioServiceReceiver tells apart; a new action has to
      // be added both here and there.
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev794332.app934587.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();

      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // The playlist manager's result actions, handled by PlaylistManagerReceiver.
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();

      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Runs before the connection completes; onServiceConnected refreshes the controls again once
    // audioService is set.
    updatePlayerUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to an expandable playlist: an EXPANDED status expands it again, a SAVED status
    // reloads the file with a one-day age; other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio526425_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Record the current scroller position in the list of tracks.
    savePlaylistState();

    this.retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is saving or expanding, so two manager jobs do not run on the same
    // file at once.
    if (playlistExpandable && !Audio526425_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The task reads both services, which are about to be unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both bindings are released once asked for, even while a connection is still pending.
    if (audioServiceBinding) {
      unbindService(audioServiceConnection);
      unbindService(audioCacheServiceConnection);
      audioServiceBound = false;
      cacheServiceBound = false;
      audioServiceBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Clearing seekBar stops progressUpdater from re-posting, and clearing trackTitleView makes
    // the next updatePlayerUi look the views up and set the title again.
    trackTitleView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so no spinner is pending for the next start.
    hideRefreshButton();
  }

  @Override
  protected void onDestroy() {
    // A blink still running would keep ticking, and holding this activity, after it is gone.
    blinkHelper.stop();
    // A cancelled fetch keeps its result from reaching this destroyed activity.
    if (pendingTrackTask != null) {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item tells onCreate that a fetch was running; it is a Parcelable so the fetch
    // can be restarted.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", failedStreamUrl);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read live from the dialog only while it shows; otherwise the stored
    // value is kept.
    if (this.showingTrackInfo && trackInfoView != null) {
      View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
      if (scrollLayout != null) {
        this.trackInfoScrollY = scrollLayout.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Puts a playlist with this screen's id and modes but no tracks into the manager's shared slot,
   * then asks the manager to expand it from the four resource arrays and save it under
   * PLAYLIST_FILENAME. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
   * spinner shows until then.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio526425_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio526425/playlist_934587_794332_526425";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.sourceClassName = getClass().getName();
    Audio526425_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio526425_track_files);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio526425_track_titles);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio526425_track_descriptions);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio526425_track_types);

    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Save the expanded playlist to file.
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshButton();
  }

  /**
   * Creates the adapter on first use, with this activity as all three listeners, and afterwards
   * only swaps its playlist. It then scrolls to the saved "listIndex" (0 when none) and may start
   * playback.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    // Assign the currently displayed playlist
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
          R.layout.audio_list_row_audio526425));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Move to the remembered position
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if (sharedPref != null) {
      int index = sharedPref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (this.currentPlaylist != null && audioService != null) {
      if (this.autoPlayTrackIndex >= 0) {
        boolean samePlaylist = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so the track starts when the service is stopped, or paused on
        // a different playlist. For example, a service playing another playlist is neither, so
        // nothing starts, but the index is still cleared.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      } else {
        // Without an index from the intent, the first track plays only when autoLoadPending asks
        // for it.
        if (!autoLoadPending) {
          return;
        }
        boolean samePlaylist = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoLoadPending = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The current index is stored in the local playlist first, even when the service is not
   * connected yet. With a row item and a service, the playlist goes to the service with resume off
   * and a start position of 0, and a play intent carries the row index. An unbound service is
   * bound with that same intent, and onServiceConnected refreshes the controls.
   */
  private void playTrack(int position) {
    // Save the selected item as the current track in the playlist
    if (this.currentPlaylist != null) {
      this.currentPlaylist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null || audioService == null) {
      return;
    }
    audioService.setPlaylist(this.currentPlaylist);
    audioService.startPosition = 0;
    audioService.setResumeEnabled(false);

    final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", position);
    startService(playTrackIntent);
    // A null title view makes updatePlayerUi take the service's now-playing text again.
    trackTitleView = null;
    if (!audioServiceBound) {
      // Bind the service if it is not bound.
      audioServiceBinding = true;
      bindService(playTrackIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    updatePlayerUi();
  }

  /**
   * A named preferences file holds the two mode names; the scroll position lives in the activity's
   * own getPreferences file instead.
   */
  private SharedPreferences getPreferencesStore() {
    return getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then stores its name
   * under REPEAT_MODE with a synchronous commit. A non-empty message is toasted; the menu passes
   * null to stay quiet.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);
    final SharedPreferences pref = getPreferencesStore();
    if (pref != null) {
      final SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE reshuffles the local playlist. The service's playlist is shuffled only when there is
   * no local playlist or hasSameOrder says its order differs, which avoids a second shuffle of a
   * playlist the local one already matches.
   */
  private void setPlayMode(Playlist.PlayMode newMode, String message) {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.playMode = newMode;
      if (newMode == Playlist.PlayMode.SHUFFLE) {
        this.currentPlaylist.shuffle();
      }
    }
    Playlist audioServicePlaylist;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.playMode = newMode;
      if (newMode == Playlist.PlayMode.SHUFFLE
          && (currentPlaylist != null ? !audioServicePlaylist.hasSameOrder(currentPlaylist) : true)) {
        audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(newMode);
    SharedPreferences pref = getPreferencesStore();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The stored name falls back to OFF, so the fallback chain below only runs when no preferences
   * object was returned. valueOf throws IllegalArgumentException for a stored name that is not a
   * RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode;
    final SharedPreferences pref = getPreferencesStore();
    if (pref != null) {
      repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (this.currentPlaylist != null) {
        repeatMode = this.currentPlaylist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
   */
  private Playlist.PlayMode getPlaylistMode() {
    Playlist.PlayMode mode;
    final SharedPreferences pref = getPreferencesStore();
    if (pref != null) {
      mode = Playlist.PlayMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.playMode;
      } else if (audioService != null) {
        mode = audioService.getPlayMode();
      } else {
        mode = Playlist.PlayMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
   * example with an empty list, and that is stored as 0.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // With a playlist, its state name and current index are stored alongside the scroll
          // position.
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.state.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // When enabled, share is always shown on the toolbar with its icon; otherwise the item is
    // removed.
    if (shareOptionEnabled) {
      MenuItem shareOption = menu.findItem(R.id.share);
      if (shareOption != null) {
        shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareOption != null) {
          shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareOption.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for an expandable playlist; a spinner asked for before the
    // menu existed is shown now.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshButton();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Checks the radio item that matches the stored modes every time the menu opens; for example,
   * ONE_TRACK checks repeat_mode_single and SHUFFLE checks shuffle_mode_on.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
    if (playlistModeMenu != null) {
      final SubMenu playlistModeSubmenu = playlistModeMenu.getSubMenu();
      if (playlistModeSubmenu != null) {
        MenuItem optionMenu = playlistModeSubmenu.findItem(getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (optionMenu != null) {
          optionMenu.setChecked(true);
        }
      }
    }
    final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null) {
      final SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
      if (repeatModeSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int optionId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            optionId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            optionId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem optionMenu = repeatModeSubmenu.findItem(optionId);
        if (optionMenu != null) {
          optionMenu.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      // Only a toast is shown for this item.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved before the expand replaces the playlist, so the list
        // returns to it.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Repeat options count as handled only with a playlist; without one they fall through to the
      // superclass.
      case R.id.repeat_mode_all: {
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        handled = false;
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        // With a loaded service track, the text is the listening_to string with the now-playing
        // title (unless it is the no_track text), followed by the url for remote items. Otherwise
        // the playlist's current item is described; an empty result falls back to the app name.
        String trackName = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            trackName = getString(R.string.listening_to, title);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.isRemote()) {
            if (trackName.length() > 0) {
              trackName += " ";
            }
            trackName += playingItem.url;
          }
        } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          trackName = buildListeningText(currentPlaylist.getCurrentItem());
        }
        if (trackName.length() == 0) {
          trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        final Intent sharedIntent = new Intent(Intent.ACTION_SEND);
        sharedIntent.setType("text/plain");
        sharedIntent.putExtra(Intent.EXTRA_TEXT, trackName);
        startActivity(sharedIntent);
        handled = true;
        break;
      }
      // Shuffle options apply the mode but return false, so the superclass also sees the
      // selection.
      case R.id.shuffle_mode_off: {
        setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlayMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default:
        handled = false;
        break;
    }
    // The superclass is asked only when no case here handled the item.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * True only when the service is connected, a local playlist exists, and isSamePlaylist matches
   * them; most controls act on the service only in that case.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && currentPlaylist != null
        && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // The row position becomes the item id of every entry, which onContextItemSelected reads back.
    // No menu is built for an index the playlist rejects.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(Context_Menu_Group_Item_Selected, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone radio.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(Context_Menu_Group_Ringtone, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(Context_Menu_Group_Notification_Sound, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(Context_Menu_Group_Alarm_Sound, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(Context_Menu_Group_Share, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the row position set by onCreateTrackContextMenu; -1 is passed on to the
    // superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    boolean positionReset = false;

    switch (item.getGroupId()) {
      // Records the item and opens the progress dialog; onPrepareDialog reads pendingTrackItem and
      // starts the fetch.
      case Context_Menu_Group_Item_Selected:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(position);
          if (audioItem != null) {
            audioItem.trackType.isLive();
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_STREAM_INFO);
          }
        }
        break;
      // Sound items need write access to system settings first; without it the settings request
      // runs, and onActivityResult later continues into the storage permission step.
      case Context_Menu_Group_Ringtone:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            applyWithPermission(Context_Menu_Group_Ringtone, position);
            break;
          }
          requestWriteSettings(Context_Menu_Group_Ringtone, position);
        }
        break;
      case Context_Menu_Group_Notification_Sound:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            applyWithPermission(Context_Menu_Group_Notification_Sound, position);
            break;
          }
          requestWriteSettings(Context_Menu_Group_Notification_Sound, position);
        }
        break;
      case Context_Menu_Group_Alarm_Sound:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            applyWithPermission(Context_Menu_Group_Alarm_Sound, position);
            break;
          }
          requestWriteSettings(Context_Menu_Group_Alarm_Sound, position);
        }
        break;
      case Context_Menu_Group_Share:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (this.currentPlaylist != null) {
            AudioItem targetItem = this.currentPlaylist.getItem(position);
            if (targetItem != null) {
              String message = buildListeningText(targetItem);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Downloads a remote, non-live track and plays it when done. Every PendingIntent gets a
      // fresh request code from IdGenerator.next, because PendingIntents that differ only in
      // extras would otherwise match an earlier one and reuse its extras. A bound cache service
      // starts the download directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries the
      // same PendingIntent.
      case Context_Menu_Group_Download:
        if (this.currentPlaylist != null) {
          final AudioItem targetItem = this.currentPlaylist.getItem(position);
          if (targetItem != null && targetItem.isRemote() && !targetItem.trackType.isLive()) {
            // Create a pending intent for what to do after the file is downloaded completely.
            final int requestCode = IdGenerator.next();

            final Playlist playlist = this.currentPlaylist;
            final String trackTitle = targetItem.title;
            final Intent playTrackIntent = new Intent("com.mivorio.dev794332.app934587.audio.action.PLAY", null,
                this, AudioService.class);
            playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", position);
            playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_ID", playlist.id);
            }
            playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_MANAGER_PREFIX",
                Audio526425_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.TITLE", trackTitle);
            }
            final Intent loadIntent = Audio526425_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            final PendingIntent playTrackOperation = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
            if (playTrackOperation != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(targetItem.url, false, true, playTrackOperation);
              } else {
                final Intent downloadIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", targetItem.url);
                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY_INTENT", playTrackOperation);
                this.startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queues a remote, non-live track without autoplay, through the bound service or, when
      // unbound, through a DOWNLOAD intent.
      case Context_Menu_Group_Queue:
        if (this.currentPlaylist != null) {
          AudioItem targetItem = currentPlaylist.getItem(position);
          if (targetItem != null && targetItem.isRemote() && !targetItem.trackType.isLive()) {
            if (this.audioCacheService != null) {
              this.audioCacheService.queueDownload(targetItem.url);
            } else {
              final Intent downloadIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", targetItem.url);
              downloadIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; no intent fallback exists for it.
      case Context_Menu_Group_Cancel:
        if (this.currentPlaylist != null && audioCacheService != null) {
          AudioItem targetItem = currentPlaylist.getItem(position);
          if (targetItem != null) {
            audioCacheService.cancelDownload(targetItem.url);
          }
        }
        break;
      case Context_Menu_Group_Play:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case Context_Menu_Group_Resume:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the row is the service's current track in this same playlist;
      // other rows are ignored.
      case Context_Menu_Group_Pause:
        if (audioService != null && this.currentPlaylist != null) {
          boolean isCurrentTrack = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist())
              && this.currentPlaylist.isCurrent(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case Context_Menu_Group_Stop:
        if (audioService != null && this.currentPlaylist != null) {
          boolean isCurrentTrack = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist())
              && this.currentPlaylist.isCurrent(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case Context_Menu_Group_Restart:
        // Reset the saved position of the track to its start
        if (audioService != null && this.currentPlaylist != null) {
          boolean isCurrentTrack = this.currentPlaylist.isSamePlaylist(audioService.getPlaylist())
              && this.currentPlaylist.isCurrent(position);

          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.currentPlaylist.getUrl(position), 0);
            }
            positionReset = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.currentPlaylist.getUrl(position), 0);
            positionReset = true;
          }
          if (positionReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Removes the track's cached file through the bound service, or with a DELETE intent when
      // unbound.
      case Context_Menu_Group_Delete:
        if (this.currentPlaylist != null) {
          AudioItem targetItem = currentPlaylist.getItem(position);
          if (targetItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(targetItem.url);
            } else {
              final Intent deleteIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", targetItem.url);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports the item as consumed, even when nothing was done.
    return true;
  }

  private void applyWithPermission(int requestCode, int position) {
    // The pending values are cleared on every exit except the paths that wait for the user or the
    // permission result.
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    // Without storage permission, the user is either shown the rationale dialog first or asked
    // directly. The requestCode doubles as the permission request code, and
    // onRequestPermissionsResult switches on it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Both dialog buttons come here; positive asks for the permission with the stored code,
        // negative drops the pending action.
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Attempt to get permission.
                ActivityCompat.requestPermissions(Audio526425.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Audio526425.this.pendingRequestCode);
                return;
              default:
                Audio526425.this.pendingRequestCode = -1;
                Audio526425.this.pendingPosition = -1;
                return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio526425.this.pendingRequestCode = -1;
            Audio526425.this.pendingPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), buttonClickListener, cancelListener);
        return;
      }
      // No explanation needed, request the permission.
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }
    // Permission already granted, do the operation
    switch (requestCode) {
      case Context_Menu_Group_Ringtone:
        setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case Context_Menu_Group_Notification_Sound:
        setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case Context_Menu_Group_Alarm_Sound:
        setItemAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing with
   * back goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener,
      DialogInterface.OnCancelListener cancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener)
        .setOnCancelListener(cancelListener);
    final Dialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case Context_Menu_Group_Ringtone:
        // grantResults can be empty when the request was interrupted, so its length is checked
        // before reading the first result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case Context_Menu_Group_Notification_Sound:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case Context_Menu_Group_Alarm_Sound:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending action is cleared after every result, granted or not.
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Stores the pending action, then offers to open the system screen where the user lets this
   * package write settings; the answer returns through onActivityResult with
   * REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;

    DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Let the user grant the permission in the system settings.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev794332.app934587"));
            Audio526425.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            return;
          }
          default:
            Audio526425.this.pendingRequestCode = -1;
            Audio526425.this.pendingPosition = -1;
            return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio526425.this.pendingRequestCode = -1;
        Audio526425.this.pendingPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), buttonClickListener, cancelListener);
  }

  private boolean canWriteSettings() {
    // Before Android M this permission is granted at install, so only M and later ask
    // Settings.System.canWrite.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * May run on a task's thread, so the pending fields are cleared here and the view work is posted
   * to the main-thread handler. The posted code closes the progress dialog, fills the fields,
   * resets the scroll to the top, and opens the info dialog.
   */
  void onTrackInfoResult(final AudioItem item, final StreamInfo stream) {
    this.pendingTrackTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_STREAM_INFO);
          fillTrackInfo(item, stream);
          Audio526425.this.trackInfoScrollY = 0;
          Audio526425.this.showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfo(item.url);
        }
      });
    }
  }

  /** Clears the finished fetch; the next track info opens scrolled to its top. */
  void resetTrackInfo() {
    pendingTrackTask = null;
    pendingTrackItem = null;
    trackInfoScrollY = 0;
  }

  private boolean isNewTrackInfo(String uri) {
    // False for a null url and for the url stored in failedStreamUrl; while that field is null
    // every non-null url counts as new.
    return uri != null && !uri.equals(failedStreamUrl);
  }

  /**
   * Managed dialogs: each id is created once and reused, and onPrepareDialog runs before every
   * showing, so content that changes is set there, not here.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // Clearing showingTrackInfo on OK or cancel keeps the dialog from returning after the
            // activity is recreated.
            Audio526425.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio526425.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_STREAM_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling cancels the running task and forgets the item; without a task, the
            // dialog's cancel is left to its default handling.
            if (Audio526425.this.pendingTrackTask != null) {
              Audio526425.this.pendingTrackTask.cancel(true);
              Audio526425.this.pendingTrackTask = null;
              Audio526425.this.pendingTrackItem = null;
              Audio526425.this.removeDialog(DIALOG_GETTING_STREAM_INFO);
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
    if (id == DIALOG_TRACK_INFO) {
      // Each section is shown only when its text is non-empty and hidden as a whole, with heading
      // and divider line, otherwise. The title falls back to track_has_no_title.
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the scroll position of the track info
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio526425.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == DIALOG_GETTING_STREAM_INFO) {
      // Opening the progress dialog is what starts the fetch. A live stream gets stream info
      // unless its uri equals failedStreamUrl. Other items get file or asset metadata.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.trackType.isLive()) {
          if (isNewTrackInfo(item.url)) {
            this.pendingTrackItem = item;
            TrackLoadCallback listener = new TrackLoadCallback(this, item);
            MetadataTask task = new MetadataTask(listener);
            pendingTrackTask = task;
            task.execute(new String[] {item.url});
            return;
          }
          // A uri equal to failedStreamUrl goes straight to the result with StreamInfo.empty(), and
          // fillTrackInfo treats that like no info.
          onTrackInfoResult(item, StreamInfo.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoCallback listener = new TrackInfoCallback(this, item);
        // Assets are opened through an AssetFileDescriptor, with the playlist folder as prefix
        // when it is non-empty; for example, folder "a" and url "b.mp3" open "a/b.mp3".
        if (item.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          pendingTrackTask = task;
          try {
            String fileName = item.url;
            String folder = currentPlaylist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTrackTask = null;
            this.pendingTrackItem = null;
            if (handler != null) {
              // Show what is known about the item without file metadata.
              handler.post(new ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        // Every other item is passed to the file metadata task by its url.
        FileMetadataTask task = new FileMetadataTask(listener);
        pendingTrackTask = task;
        task.execute(new String[] {item.url});
        return;
      }
      // No item is pending, for example after a cancel. The progress dialog is removed on the next
      // pass of the message loop, and a toast tells that there is no track info.
      if (handler != null) {
        handler.post(new HideTrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the settings screen, a granted write permission continues the pending sound action
    // into the storage permission step; a refusal drops it.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          applyWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Devices reporting PHONE_TYPE_NONE have no phone radio; a missing TelephonyManager is treated
    // as having one.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
   * and a phone radio for ringtones. Each failure shows its own toast. SetRingtoneService then
   * gets the item, the playlist folder and the type, and answers with a broadcast that
   * SetRingtoneReceiver turns into a toast.
   */
  private void setItemAsSound(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (currentPlaylist != null) {
      AudioItem item = null;
      if (currentPlaylist.isValidIndex(position)) {
        item = currentPlaylist.getItem(position);
      }
      if (item != null) {
        if (item.trackType.isLive()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent settingsIntent = new Intent(this, SetRingtoneService.class);
        settingsIntent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_ITEM", item);
        settingsIntent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_FOLDER",
            this.currentPlaylist.folder);
        settingsIntent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_TYPE", type);
        startService(settingsIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only TYPE_NOTIFICATION, TYPE_RINGTONE and TYPE_ALARM have labels; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    String label;
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION: {
        label = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        label = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        label = getString(R.string.alarm_sound);
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  /**
   * With a title, non-empty album, artist and year go in parentheses in that order; remote items
   * also get the url. For example, title "Song", album "A", no artist, year "1999" gives "Song (A,
   * 1999)". Without a title the url alone is used. The result is always wrapped in the
   * listening_to string, even for an empty detail.
   */
  private String buildListeningText(AudioItem item) {
    String detail = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean showAlbum = album != null && album.length() > 0;
        boolean showArtist = artist != null && artist.length() > 0;
        boolean showYear = year != null && year.length() > 0;
        if (showAlbum || showArtist || showYear) {
          String text = title + " (";
          if (showAlbum) {
            text += album;
            if (showArtist) {
              text += ", " + artist;
            }
            if (showYear) {
              text += ", " + year;
            }
          } else if (showArtist) {
            text += artist;
            if (showYear) {
              text += ", " + year;
            }
          } else if (showYear) {
            text += year;
          }
          title = text + ")";
        }
        if (item.isRemote()) {
          detail = (title.length() > 0 ? title + " " : title) + item.url;
        } else {
          detail = title;
        }
      } else {
        String trackUri = item.url;
        if (trackUri != null && trackUri.length() > 0) {
          detail = item.url;
        }
      }
    }
    return getString(R.string.listening_to, detail);
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;

        final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Without a playlist, index 0 is sent.
        int currentIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
        playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", currentIndex);
        playTrackIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
        startService(playTrackIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service plays this playlist, previous and next go to the service; otherwise only
      // the local current index moves and the rows are redrawn to show it.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
      } else if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button switches between SEQUENTIAL and SHUFFLE with a toast each time.
      if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
        setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

  private void showRefreshButton() {
    // Before the menu exists, the request is remembered and onCreateOptionsMenu shows the spinner
    // later.
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefreshButton() {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Nothing changes when the layout has no seekbar. For the playlist the service is playing, the
   * slider gets the track duration as maximum and the current position, so both use the service's
   * units. The title is replaced only when no title view is cached, no title is set, or the title
   * is the no_track text. Any other playlist resets the controls to idle and stops the blink.
   */
  private void updatePlayerUi() {
    // Find the UI elements used for the audio service
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Restrict to the current playlist
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // Update total time/length of current track
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Update the seek position
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the once-a-second progress loop; progressUpdater keeps it going while playback
          // lasts.
          if (audioService.isPlaying()) {
            // Update the progress bar
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only do this if the slider was moved and if a media player is available
            if (fromUser && Audio526425.this.audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updateControlButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updateControlButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * maxAgeMillis goes to the manager unchanged; the result arrives as PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or an ERROR broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.action.LOAD", null,
        this, Audio526425_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.action.SAVE", null,
        this, Audio526425_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist is put into the shared slot before the service starts, because the manager
    // reads it from there; the PLAYLIST_SAVED broadcast is not acted on.
    Audio526425_PlaylistManager.setSharedPlaylist(currentPlaylist);
    startService(intent);
  }

  private void updateControlButtons(boolean isPlaying) {
    // Pause shows only when playback runs for this playlist; for example, isPlaying true for
    // another playlist still shows play.
    boolean displayPause = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (displayPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (displayPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.PlayMode mode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE only changes the tint and keeps the drawable already set.
        case SHUFFLE:
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // ONE_TRACK is the only mode with the repeat-one icon; the others use the plain repeat
        // icon.
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Created once with empty text; later calls change its text and show it again.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void setTotalTimeText(String text) {
    // The time and title views are looked up on first use and cached; a missing view leaves its
    // text unset.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is stored even without a view, so it is saved with the instance state and
    // restored as the title.
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void stopTimeBlink() {
    // Needs a looked-up time view; the view is left visible, so a blink stopped mid-cycle does not
    // leave it hidden.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void fillTrackInfo(AudioItem item, StreamInfo stream) {
    // A non-null stream that is not StreamInfo.empty() adds the song title after a blank line and
    // builds the server section from status, listener counts and bitrate. Otherwise only the item
    // title is used and the server section is left empty, so it stays hidden. Artist, album and
    // year are cleared either way, which hides those sections.
    if (stream != null && stream != StreamInfo.empty()) {
      String lineSep = System.getProperty("line.separator");
      if (stream.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + lineSep + lineSep + stream.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      // A status other than 0 is reported as online.
      this.trackInfoShoutcast = getString(stream.status != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineSep + getString(R.string.metadata_current_listeners,
              stream.currentListeners, stream.uniqueListeners)
          + lineSep + getString(R.string.metadata_peak_listeners, stream.peakListeners)
          + lineSep + getString(R.string.metadata_max_listeners, stream.maxListeners)
          + lineSep + getString(R.string.metadata_bitrate, stream.bitrate);
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  // Hands the given playlist to the audio service, keeping the position of the playing track.
  private void syncServicePlaylist(Playlist playlist) {
    // A service playlist that differs from currentPlaylist and has another id is left in place,
    // and the method returns without handing over. Otherwise the service's index is kept if its
    // item is still the one playing; else the playing item is looked up in the new playlist, first
    // by item and then by url. For example, a playing item that moved from row 3 to row 5 sets
    // index 5. The service's playback state is copied before the hand-over.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isEqual(currentPlaylist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.equal(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              trackIndex = playlist.indexOf(playingItem);
              if (trackIndex == -1) {
                trackIndex = playlist.indexOfUrl(playingItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
          }
        }
        playlist.state = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private static boolean refreshOnStateChange() {
    return true;
  }

  private static boolean isSeekBarRequired() {
    return false;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean stopAfterCurrent() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Turns the sound service's result into a short success toast or a long error toast.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET".equals(action)) {
        Toast.makeText(context, R.string.sound_set, Toast.LENGTH_SHORT).show();
      } else if ("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR".equals(action)) {
        Toast.makeText(context, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Replace the service's playlist if it is the one being displayed.
        boolean replaceServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          replaceServicePlaylist = false;
        }
        // The stored modes win over the ones saved with the loaded playlist.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.PlayMode oldPlayMode = getPlaylistMode();
        Playlist newPlaylist = Audio526425_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.playMode = oldPlayMode;
          syncServicePlaylist(currentPlaylist);
          refreshPlaylistView();
          updateModeIndicators();
          // Persist the loaded playlist to file
          savePlaylist();
          if (replaceServicePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          refreshOnStateChange();
          updatePlayerUi();
          isSeekBarRequired();
          // A paused session of this playlist gets its elapsed-time blink back after the reload.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
          stopAfterCurrent();
        }
        return;
      }
      if ("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Same as a load, except nothing is saved here, since the expand request asked the manager
      // to save, and the spinner is hidden.
      if ("com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean replaceServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
          replaceServicePlaylist = false;
        }
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.PlayMode oldPlayMode = getPlaylistMode();
        Playlist newPlaylist = Audio526425_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = oldRepeatMode;
          currentPlaylist.playMode = oldPlayMode;
          syncServicePlaylist(currentPlaylist);
          refreshPlaylistView();
          updateModeIndicators();
          if (replaceServicePlaylist) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          stopAfterCurrent();
        }
        hideRefreshButton();
        return;
      }
      // Only ERROR broadcasts get past this test; the status extra must name a PlaylistStatus
      // value or valueOf throws. Only ERROR_EXPANDING hides the spinner.
      if (!"com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev794332.app934587.Audio526425.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorCode = intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS");
        if (errorCode != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
          switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              hideRefreshButton();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      stopAfterCurrent();
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this same playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.STATE");
        intent.getIntExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState value, or valueOf throws.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControlButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // After onStop cleared seekBar, a Stopped state looks it up again so the slider
            // returns to 0.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updateControlButtons(false);
            stopTimeBlink();
            // A track title is blanked on stop, but the no_track text is left as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshOnStateChange();
            updatePlayerUi();
            updateControlButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updateControlButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows and restarts cache reconciliation, so the playing or
        // paused marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        syncCacheStates();
        return;
      }
      if ("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The new position comes in the broadcast, 0 when absent; nothing is drawn while no
          // slider is cached.
          int position = intent.getIntExtra("com.mivorio.dev794332.app934587.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
          return;
        }
        isSeekBarRequired();
        return;
      }
      if ("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String trackTitle = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track; a text that arrives while the service is
        // stopped and a title other than no_track is shown is replaced by an empty title.
        if (trackTitle != null && trackTitle.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        } else {
          trackTitle = getString(R.string.no_track);
        }
        setTrackTitle(trackTitle);
        return;
      }
      // Only ERROR broadcasts reach this branch; a message, when present, is shown in place of the
      // title.
      if (!"com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev794332.app934587.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * doInBackground reads the activity's playlist and both services from a worker thread;
   * onPostExecute redraws the rows on the main thread only when an entry changed and the task was
   * not cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    Audio526425 activity;

    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean networkAvailable = NetworkState.isAvailable();

        if (activity.audioService != null) {
          // For another playlist the comparison item is AudioItem.empty(), and since
          // isPlayingCurrentPlaylist is false, the PLAYING and STREAMING marks below are reset for
          // every row.
          boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = isPlayingCurrentPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int count = activity.currentPlaylist.size();
          // isCancelled is checked on every row, so a replaced or stopped task ends early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.matches(currentTrack);

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A pinned entry stays pinned only when storage is available, it has a file name
                // and its cache path exists on disk.
                if (cacheItem.cached) {
                  // Check whether the downloaded file exists. If not, unpin it.
                  boolean hasPreDownloadedFile = false;
                  if (storageAvailable) {
                    if (activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String uriPath = activity.audioCacheService.getCachePath(uri);
                        if ((new File(uriPath)).exists()) {
                          hasPreDownloadedFile = true;
                        }
                      }
                    }
                  }
                  if (!hasPreDownloadedFile) {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Pin the downloaded file if it exists, else mark it as missing.
                  boolean hasPreDownloadedFile = false;
                  if (storageAvailable) {
                    if (activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String uriPath = activity.audioCacheService.getCachePath(uri);
                        if ((new File(uriPath)).exists()) {
                          hasPreDownloadedFile = true;
                        }
                      }
                    }
                  }
                  if (hasPreDownloadedFile) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    // File lost. Fix the state.
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // The state is read from the same cacheItem object after the updates above.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries are re-queued only when NetworkState.isAvailable allows it, and
                // never for live streams or local items. A PLAYING or STREAMING mark on an entry
                // that is not the service's current item is reset to STOPPED.
                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.trackType.isLive()) {
                    activity.audioCacheService.queueDownload(item.url);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                  // Not playing, but the playing state was not cleared. Fix it.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing, or PAUSED; an
              // item that is neither playing nor paused is left as it is.
              if (isPlayingCurrentPlaylist && isCurrentItem) {
                // Update the cache entry with the new state
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a connected service, only the file checks run. Every tracked entry that does
          // not end in continue marks the result changed, for example a DOWNLOADED entry even when
          // its file is found and it is only pinned.
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  // Check whether the downloaded file exists. If not, unpin it.
                  boolean hasPreDownloadedFile = false;
                  if (storageAvailable) {
                    if (activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String uriPath = activity.audioCacheService.getCachePath(uri);
                        if ((new File(uriPath)).exists()) {
                          hasPreDownloadedFile = true;
                        }
                      }
                    }
                  }
                  if (hasPreDownloadedFile) {
                    continue;
                  }
                  activity.audioCacheService.setCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // Pin the downloaded file if it exists, else mark it as missing.
                  boolean hasPreDownloadedFile = false;
                  if (storageAvailable) {
                    if (activity.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String uriPath = activity.audioCacheService.getCachePath(uri);
                        if ((new File(uriPath)).exists()) {
                          hasPreDownloadedFile = true;
                        }
                      }
                    }
                  }
                  if (hasPreDownloadedFile) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    // File lost. Fix the state.
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
