/*
 * Shows a list of audio tracks in a RecyclerView above a control bar, and drives playback by
 * sending action intents to a bound AudioService while reading its state directly through the
 * binding. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync and releases those
 * bindings and registrations. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio498333_PlaylistManager, which hands it back through a
 * static holder and a broadcast. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service playlist. Track context menu actions set system sounds
 * after permission steps, manage the download cache, or open a track info dialog filled by
 * background metadata tasks.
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
 * Implements the row click and row menu listeners of PlaylistAdapter as well as the button click
 * listener, so every list row and every control bar button reports back to this one activity.
 */
public class Audio498333
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist the list shows. On service connect it is replaced by the service's own object
	 * when isSamePlaylist matches, and after a load or expand broadcast by the manager's playlist.
	 * It stays null until an expandable playlist arrives.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand rather than
	 * one built here. It decides whether onStop saves the playlist and whether onRestart reloads
	 * it, and it is kept in the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshAdapter or service connection plays track 0 and clears it.
	 * onCreate clears it, and only an AutoPlayTrack extra starts a track on its own.
	 */
	private boolean autoStartPending;
	/**
	 * Set when a configuration change retains this instance, and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
	 * it once refreshItem is found, and it is kept in the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and survives recreation through the bundle.
	 */
	private boolean needRefresh;

	/**
	 * Read again from PodcastPreferences on every onStart, so STREAM only applies before the first
	 * start.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;

	private SeekBar seekBar;
	private CacheStatusListener cacheStatusListener;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tint values used until applyToolbarColors replaces them from the toolbar theme or from the
	 * toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set as soon as bindService is asked for, and serviceBound only once
	 * onServiceConnected runs. onStart checks both so it does not bind twice, and onStop unbinds
	 * whenever serviceBinding is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * The running cache reconciliation, if any. updateCacheStates cancels it before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
	 * registers one only when it is null, and onStop unregisters it and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Switches for individual entries of the track context menu and for the toolbar share action.
	 * They all start enabled and this class only reads them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the pause blink: the next tick shows the time text when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread.
	 * Track info results are posted to it so that the dialogs change on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means that no permission step is in progress. The pair carries the chosen action (1
	 * ringtone, 2 notification, 3 alarm) and the track across the rationale dialog, the system
	 * permission request and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Track info stuff
	View trackInfoView;
	/**
	 * Contents and state of the track info dialog (id 2). They are written to the saved bundle so
	 * that the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is non-null while a fetch is
	 * pending and is restored from the bundle.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * A stream URL whose info is not fetched again, as tested by hasNewInfoUrl. Being volatile, a
	 * write to it is seen by reads on other threads.
	 */
	volatile String failedStreamUrl;

	int appNameId = -1;
	/**
	 * Display rotation recorded at creation; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Track index from the AutoPlayTrack extra, or -1. It is consumed once, by refreshAdapter or
	 * by onServiceConnected, whichever first runs with a bound service.
	 */
	private int autoPlayIndex = -1;
	/**
	 * The last text given to setTrackTitle. The title logic compares it with the no_track string,
	 * and it is saved in the bundle.
	 */
	private String statusText;

	/**
	 * Reachability of a parent screen is delegated to the shared checker under the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio498333_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores the saved dialog and spinner state, then decides
	 * how the playlist appears. A non-expandable playlist is built at once from the resource
	 * arrays. An expandable one is requested from the playlist manager and shown later, when its
	 * broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio498333_activity_title);

		// With the inflated id set to NO_ID, the inflated root keeps whatever id its own layout
		// gives it. If the stub is missing, the control lookups below return null and each
		// listener is skipped.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them later. The same lazy lookup pattern is used here and there.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
		{
			shuffleModeButton.setOnClickListener(this);
		}

		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
		{
			repeatModeButton.setOnClickListener(this);
		}

		// Unlike the controls, the recycler must exist in audio_main. It is used without a null
		// check here and in many handlers below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet resolved, so it is looked up only once.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean gettingInfo = false;

		// On recreation, the info dialog state, the status text and the spinner flags come back
		// under the keys written in onSaveInstanceState. A restored pendingItem means an info
		// fetch was in progress.
		if (bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			failedStreamUrl = bundle.getString("LastBad7Html");

			pendingItem = bundle.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;

			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			// The controls were inflated above, so the restored title can already find its view.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Check for auto-play
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// No autostart after creation; only an AutoPlayTrack extra makes refreshAdapter or
		// onServiceConnected start a track on their own.
		autoStartPending = false;

		// Check for needing to expand compact or distributed playlist
		if (Audio498333_PlaylistManager.isLoading(this))
		{
			// While the manager is still loading, a fresh start works out expandability itself,
			// but a recreated activity keeps the values from the bundle. The spinner is asked for
			// only if the manager is expanding, and the playlist arrives later through
			// PlaylistManagerReceiver.
			if (bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498333_track_types, R.array.Audio498333_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio498333_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498333_track_types, R.array.Audio498333_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Asks the manager for the saved playlist file with a maximum age of 86400000 ms,
				// which is 24 hours. The age is 0 when the info dialog is showing or being
				// fetched.
				loadPlaylistAfter(showingTrackInfo || gettingInfo ? 0L : 86400000L);
			}
			else
			{
				// Build the playlist and set its adapter
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio498333/playlist_934587_794332_498333";
				// Shuffle and repeat modes come from the stored preferences, so the list opens
				// with the user's last choice. The same id is used in expandPlaylist.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio498333_track_files, R.array.Audio498333_track_titles, R.array.Audio498333_track_descriptions, R.array.Audio498333_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.sourceClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Attaches the adapter and settles a pending auto-play, if the service is already
				// bound.
				refreshAdapter();
			}
		}

		// Make sure volume changes controls media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display to check for orientation change
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 means no toolbar swatch yet, so the colours come from the toolbar theme.
		// onToolbarSwatchReady repaints the controls later.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the controls. Play, pause, prev, next, the title and both time texts get accentColor;
	 * shuffle and repeat get secondaryColor. For -1, accentColor comes from the toolbar theme's
	 * primary colour and keeps its old value when the theme attribute resolves to 0. Any other
	 * value is used directly.
	 */
	private void applyToolbarColors(int toolbarSwatch)
	{
		// -1 takes the accent color from the toolbar theme
		if (toolbarSwatch == -1)
		{
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
			}
		}
		else
			accentColor = toolbarSwatch;

		// secondaryColor starts equal to accentColor and is replaced only when the toolbar theme
		// resolves, which derives it from that theme and the accent colour.
		secondaryColor = accentColor;

		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(accentColor);
		TextView currentTextView = (TextView)findViewById(R.id.time_current);
		if (currentTextView != null)
			currentTextView.setTextColor(accentColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null)
			totalTextView.setTextColor(accentColor);
	}

	/**
	 * A swatch other than -1 becomes the control bar background. The icons are retinted with
	 * defaultColor either way; a defaultColor of -1 sends applyToolbarColors back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int defaultColor)
	{
		if (toolbarSwatch != -1)
		{
			toolbarSwatchColor = toolbarSwatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColors(defaultColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player mode, binds both services and registers the receivers. refreshPlaybackUi
	 * then runs with whatever audioService holds, which is null on the first start;
	 * onServiceConnected refreshes again once the binding is made.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind to and start audio service
		if (   (!serviceBound)
			&& (!serviceBinding))
		{
			serviceBinding = true;

			// This action intent is only bound here, not started. With BIND_AUTO_CREATE the
			// binding creates the service if needed and keeps it alive while bound.
			Intent startIntent = new Intent("com.mivorio.dev794332.app934587.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
			// The cache service is bound under the same serviceBinding flag, so onStop releases
			// both bindings together.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app934587.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register to receive broadcasts from SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Register to receive broadcasts from Audio498333_PlaylistManager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Coming back from stopped, for an expandable playlist the manager's status decides what
	 * happens. EXPANDED starts an expansion again, and SAVED reloads the file with the same 24
	 * hour limit as onCreate. Other statuses do nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Handle possible change in playlist status
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio498333_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistAfter(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list position and player state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, then releases the bindings and receivers. titleView and seekBar are cleared so
	 * the next refresh looks them up again, while audioService keeps its reference until
	 * onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio498333_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both bindings are released once asked for, even while a connection is still pending.
		if (serviceBinding)
		{
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			// serviceBound is cleared here by hand because onServiceDisconnected is not called for
			// an unbind the activity asks for itself.
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// A blink still running would keep ticking, and holding this activity, after it is gone.
		blinkTimer.stop();
		// Cancels a pending metadata fetch with interruption allowed; the pending item and the
		// service reference are dropped with it.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Flags that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the dialog's scroll
	 * view only while the info dialog is showing, and only then is TrackInfoScrollY written;
	 * otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", failedStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/*
	 * Playlist and adapter stuff
	 */
	private void expandPlaylist()
	{
		// Run service with new intent to expand
		Intent startIntent = new Intent(
			"com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio498333_PlaylistManager.class);

		// Build a Playlist object and hand it to the playlist manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The manager receives, through its static holder, a playlist with the id and modes but no
		// tracks. It gets the tracks from the four array ids put on the intent below. The intent
		// also asks it to save the expanded result to the JSON file, and the result is announced
		// as PLAYLIST_EXPANDED.
		builder.id = "Audio498333/playlist_934587_794332_498333";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.sourceClassName = getClass().getName();
		Audio498333_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498333_track_files);
		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498333_track_titles);
		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498333_track_descriptions);
		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498333_track_types);

		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio498333_playlist.json");
		startIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner is requested right after this, and it is hidden when PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		startService(startIntent);

		// Change refresh action
		showRefreshAction();
	}

	/**
	 * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist. It then
	 * restores the scroll position saved by savePreferences and settles any pending auto-play.
	 * Without a bound service the pending index is kept, and onServiceConnected plays it instead.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498333));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Get list position from settings
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// listIndex defaults to 0, the top of the list, before anything has been saved.
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean samePlaylist = false;

				// samePlaylist is true when the service already holds this playlist. A stopped
				// service always starts the track. A paused service on this same playlist stays
				// paused. A playing service is left alone.
				if (autoPlayIndex >= 0)
				{
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
					{
						// Example: AutoPlayTrack 3 with the service paused on another playlist
						// plays track 3. Paused on this same playlist, it stays paused on its own
						// track. The index is cleared either way, so it is honoured only once.
						playTrack(autoPlayIndex);
					}
					else if (audioService.isPaused())
					{
						if (!samePlaylist)
						{
							playTrack(autoPlayIndex);
						}
					}
					autoPlayIndex = -1;
					autoStartPending = false;
				}
				else
				{
					// Autostart follows the same rules as auto-play but always starts track 0.
					if (autoStartPending)
					{
						// Handle possible autostart
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (audioService.isStopped())
						{
							playTrack(0);
						}
						else if (audioService.isPaused())
						{
							if (!samePlaylist)
							{
								playTrack(0);
							}
						}

						autoStartPending = false;
					}
				}
			}
		}
	}

	/**
	 * Relay PlaylistAdapter.TrackClickListener message.
	 *
	 * @param index Index of track to be played.
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Row taps start the track through playTrack; negative indexes are dropped before they
		// reach the playlist.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays specified track if different or stops then restarts at beginning.
	 *
	 * @param index Index of track to be started.
	 */
	private void playTrack(int index)
	{
		// Set the current track of the playlist so that the adapter will show correct current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter. With no adapter, no item at this index or no
		// service reference, only the local current index changes and nothing is sent. If the
		// service reference exists but the binding was dropped, the play intent is also used to
		// bind again; otherwise the controls refresh at once.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeEnabled(false);

				// startPosition 0 with resume disabled makes the track begin from its start; the
				// play action carries the index as TRACK_INDEX.
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", index);
				startService(startIntent);

				// Forces setTrackTitle to look the title view up again on its next call.
				titleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/** Reconciles the rows' cache entries with the files and the player in a new CacheSyncTask. */
	void updateCacheStates()
	{
		// A newer sync replaces any running one, so only the last started task redraws the list.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
	 * preferences where savePreferences writes the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev794332.app934587.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator and stores
	 * the mode's name under REPEAT_MODE, where getRepeatMode reads it back. commit writes
	 * synchronously. A null or empty msg, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling where needed,
	 * then updates the indicator and stores the mode's name under PLAYLIST_MODE. Turning shuffle
	 * off only changes the mode and does not restore an order.
	 */
	private void setShuffleMode(Playlist.PlayMode playMode, String msg)
	{
		if (playlist != null)
		{
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when there is no local playlist, or when
				// hasSameOrder says its order differs from the freshly shuffled local one.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The stored name comes first, with OFF as the default. valueOf never returns null and throws
	 * for a name that is not a constant, so the fallbacks below run only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The same lookup as getRepeatMode for the play mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		Playlist.PlayMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playMode;
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = Playlist.PlayMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row under listIndex for refreshAdapter to scroll back to,
	 * along with the playlist's state name and current index. Nothing is written when
	 * layoutManager is null.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// With no fully visible row this returns NO_POSITION, which is stored as 0 so the
			// restore scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the edits!
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed when shareActionEnabled is
	 * off. The refresh item is kept only while needRefresh is set, and its reference goes to
	 * refreshItem so that showRefreshAction can put a spinner in it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A spinner asked for before the menu existed is shown now, through
		// startProgressWhenReady.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Any play mode other than SEQUENTIAL checks shuffle_mode_on.
				MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int repeatItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here fall to super. The repeat items count as handled only when a playlist
	 * exists, and the shuffle items never set handled, so they also reach super after changing the
	 * mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the list position first, then asks the manager to expand the playlist
				// again.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			}
			// Prefers the service's now-playing text, unless it is empty or equals no_track,
			// followed by the URL when the current item is remote. Without a loaded track it uses
			// the local current item, and with nothing at all it names the app. Example:
			// now-playing "Song" on a remote item gives the listening_to text for "Song", a space,
			// then the URL.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (text.length() > 0)
								text = text + " ";
							text += currentItem.url;
						}
					}
				}
				else if (playlist != null)
				{
					// getCurrentIndex returns -1 when no track is current, and then the text stays
					// empty so the app-name text below is used.
					if (playlist.getCurrentIndex() != -1)
						text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			// Sends the service its stop action; with no service the item still counts as handled.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with the local one.
	 * Receivers, buttons and the seek bar use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	// === Track menu handlers ===
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The menu item id is the track index and the group id is the action: 1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 info. onContextItemSelected decodes them the same way.
		// Entries 1 to 4 are added even when the item is null; entry 6 needs the item for its
		// title.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneMenuEnabled)
				{
					// Setting a ringtone is offered only on devices that report a phone type.
					if (hasPhoneService())
						menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
					menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the track context menu by group id, using the item id as the track index. handled
	 * starts true, so a listed group counts as handled even when its checks do nothing; unknown
	 * groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id carries the track index, as added in onCreateTrackContextMenu, and the group id
		// selects the action. An id of -1 goes to super.
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Ringtone
				{
					if (ringtoneMenuEnabled)
					{
						// Writing system settings is checked first. Without it the write-settings
						// screen is opened, and onActivityResult resumes with the storage step;
						// with it the storage step follows directly.
						if (canWriteSettings())
							requestStoragePermission(1, index);
						else
							requestSettingsPermission(1, index);
					}
					break;
				}
				case 2: // Notification sound
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, index);
						else
							requestSettingsPermission(2, index);
					}
					break;
				}
				case 3: // Alarm sound
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, index);
						else
							requestSettingsPermission(3, index);
					}
					break;
				}
				case 4: // Share
				{
					Intent sharingIntent = null;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// buildNowPlayingText wraps the item text in listening_to, with
								// the title and details, and the URL for remote items.
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sharingIntent != null)
							startActivity(sharingIntent);
					}
					break;
				}

				case 6: // Track Information
				{
					if ((playlist != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.trackType.isLive();
							pendingItem = audioItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// metadata fetch for pendingItem.
							showDialog(3);
						}
					}
					break;
				}
				case 11: // Save locally.
				{
					if ((playlist != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						// Only remote, non-live items can be saved locally.
						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLive()))
						{
							// Each PendingIntent gets a fresh request code from IdGenerator. The
							// system matches PendingIntents by intent and request code, not by
							// extras, so distinct codes keep earlier ones from being reused with
							// stale extras.
							int requestCode = IdGenerator.next();

							Playlist playlistToPlay = playlist;
							String trackTitle = audioItem.title;

							final Intent playIntent =
								new Intent(
									"com.mivorio.dev794332.app934587.audio.action.PLAY",
									null, this,
									AudioService.class);

							playIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);

							if (playlistToPlay != null)
								playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_ID", playlistToPlay.id);

							String actionPrefix = Audio498333_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

							if ((trackTitle != null) && (!trackTitle.isEmpty()))
								playIntent.putExtra("com.mivorio.dev794332.app934587.extra.TITLE", trackTitle);

							Intent loadIntent = Audio498333_PlaylistManager.createLoadIntent(this, "Audio498333_playlist.json");
							// The play intent carries a second PendingIntent that runs the
							// manager's load of the saved playlist file. The cache service
							// receives the play PendingIntent along with the download.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null)
							{
								// With a bound cache service the download starts by a direct call;
								// otherwise the same request is sent as a DOWNLOAD intent with
								// AUTOPLAY true, which starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									Intent startIntent = new Intent(
										"com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", audioItem.url);
									startIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", true);
									startIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(startIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: // Save locally indefinitely.
				{
					if ((playlist != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						// Queues the download without autoplay, by direct call when bound and
						// otherwise through a DOWNLOAD intent.
						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.trackType.isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.url);
							}
							else
							{
								Intent startIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", audioItem.url);
								startIntent.putExtra("com.mivorio.dev794332.app934587.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 13: // Cancel the download
				{
					if (playlist != null)
					{
						// Cancelling needs a bound cache service; without one the choice does
						// nothing.
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case 14: // Play now
				{
					// Both "play now" and "play as next" start the track at once through
					// playTrack.
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: // Play as next
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // Pause now
				{
					// Pauses only when the service plays this playlist and the chosen row is its
					// current track.
					if ((audioService != null) &&  (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(index))
							{
								audioService.startPosition = 0;
								audioService.setResumeEnabled(false);

								Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 17: // Stop now
				{
					// Stops only under the same conditions as the pause above.
					if ((audioService != null) &&  (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrent(index))
							{
								audioService.startPosition = 0;
								audioService.setResumeEnabled(false);

								Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 18: // Play from the start
				{
					if ((audioService != null) && (playlist != null))
					{
						// positionReset records whether any stored position was reset, so the list
						// redraws only then.
						boolean positionReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
						{
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);
							// For the track this service is playing, playback rewinds to 0 and the
							// saved position is reset. For any other track only the position is
							// reset, and only with a bound cache service. The list redraws only
							// when one of these happened.
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(index), 0);
							}

							positionReset = true;
						}

						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(index), 0);
							positionReset = true;
						}

						if (positionReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: // Delete from cache now
				{
					if ((playlist != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFromCache(audioItem.url);
							}
							else
							{
								Intent startIntent = new Intent("com.mivorio.dev794332.app934587.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev794332.app934587.extra.FROM_URI", audioItem.url);
								startService(startIntent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Stores the action and the track first, because the answer may arrive later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. When the permission is already
	 * granted, the sound is set at once and the pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, OK on the dialog asks the system using pendingRequestCode,
			// and Cancel or a dismissal clears the pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio498333.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio498333.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types of
			// RingtoneManager.
			switch (requestCode)
			{
				case 1:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// handle it
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or a tap outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes 1 to 3 match the context menu groups, so a granted code picks the sound type.
	 * An empty grant array, as for a cancelled request, sets nothing. The pending pair is cleared
	 * after every result, handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the pair and explains the need. The listeners read the pending fields, not the final
	 * parameters.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev794332.app934587"));
							// Request code 50 is what onActivityResult waits for when the user
							// comes back from the settings screen.
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); older versions are treated as always
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Fills the info dialog from an item and its fetched stream info. The work is posted to
	 * handler, so the dialogs change on the main thread whichever thread calls this. Artist, album
	 * and year are always cleared, the description comes from the item, and the scroll starts at
	 * the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clean up
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// info is compared with != against StreamInfo.empty(), which is a reference
					// comparison.
					if (info != null && info != StreamInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Radio" and song title "Tune" give "Radio", an
							// empty line, then "Tune".
							trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
						}
						else
							trackTitle = item.title;

						StringBuilder builder = new StringBuilder();

						// A non-zero status reads as online. The next four lines add listeners,
						// peak, maximum and bitrate, each separated by the platform line
						// separator.
						String onlineStatus = getString(
							info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
						builder.append(onlineStatus).append(lineSep);

						String listeners = getString(
							R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						builder.append(listeners).append(lineSep);

						String peakListeners = getString(
							R.string.metadata_peak_listeners,
							info.peakListeners);
						builder.append(peakListeners).append(lineSep);

						String maxListeners = getString(
							R.string.metadata_max_listeners,
							info.maxListeners);
						builder.append(maxListeners).append(lineSep);

						String bitRate = getString(
							R.string.metadata_bitrate,
							info.bitrate);
						builder.append(bitRate);

						trackShoutcast = builder.toString();
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is the info dialog; onPrepareDialog fills it from the fields just
					// set.
					showDialog(2);

					hasNewInfoUrl(item.url);
				}
			});
	}

	/**
	 * False for a null URL or one equal to failedStreamUrl, so a stream already marked as failing
	 * is shown without a new query.
	 */
	private boolean hasNewInfoUrl(String url)
	{
		return url != null && !url.equals(failedStreamUrl);
	}

	/** Ends the pending fetch before a helper fills the track fields. */
	void clearTrackInfo()
	{
		infoTask = null;
		pendingItem = null;
	}

	/** Starts the filled track info at the top of its scroll view. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Uses the managed dialog API: id 2 builds the info dialog around a fresh audio_track_info
	 * view kept in trackInfoView, and id 3 builds the indeterminate progress dialog. Closing the
	 * info dialog by OK or by cancel clears showingTrackInfo, so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // Track information
			{
				// trackInfoView is replaced whenever dialog 2 is built; onPrepareDialog and
				// onSaveInstanceState look their views up in it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: // Track information progress
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog cancels the fetch; removeDialog makes the
						// next showDialog(3) build the dialog again.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. Dialog 3 therefore starts a new fetch each time it is shown, and
	 * dialog 2 is refilled from the track fields.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track information
			{
				// Artist, album, year, stream details and description each appear only when their
				// text is non-empty; otherwise the heading, rule line and text are hidden
				// together.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleView;

						titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							if ((trackTitle != null) && (trackTitle.length() > 0))
								titleView.setText(trackTitle);
							else
								titleView.setText(getString(R.string.track_has_no_title));
						}

						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackArtist != null) && (trackArtist.length() > 0))
						{
							if (artistHeadingView != null)
								artistHeadingView.setVisibility(View.VISIBLE);
							if (artistLineView != null)
								artistLineView.setVisibility(View.VISIBLE);
							if (artistTextView != null)
							{
								artistTextView.setText(trackArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeadingView != null)
								artistHeadingView.setVisibility(View.GONE);
							if (artistLineView != null)
								artistLineView.setVisibility(View.GONE);
							if (artistTextView != null)
								artistTextView.setVisibility(View.GONE);
						}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackAlbum != null) && (trackAlbum.length() > 0))
						{
							if (albumHeadingView != null)
								albumHeadingView.setVisibility(View.VISIBLE);
							if (albumLineView != null)
								albumLineView.setVisibility(View.VISIBLE);
							if (albumTextView != null)
							{
								albumTextView.setText(trackAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeadingView != null)
								albumHeadingView.setVisibility(View.GONE);
							if (albumLineView != null)
								albumLineView.setVisibility(View.GONE);
							if (albumTextView != null)
								albumTextView.setVisibility(View.GONE);
						}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackYear != null) && (trackYear.length() > 0))
						{
							if (yearHeadingView != null)
								yearHeadingView.setVisibility(View.VISIBLE);
							if (yearLineView != null)
								yearLineView.setVisibility(View.VISIBLE);
							if (yearTextView != null)
							{
								yearTextView.setText(trackYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeadingView != null)
								yearHeadingView.setVisibility(View.GONE);
							if (yearLineView != null)
								yearLineView.setVisibility(View.GONE);
							if (yearTextView != null)
								yearTextView.setVisibility(View.GONE);
						}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
						{
							if (shoutcastHeadingView != null)
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							if (shoutcastLineView != null)
								shoutcastLineView.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeadingView != null)
								shoutcastHeadingView.setVisibility(View.GONE);
							if (shoutcastLineView != null)
								shoutcastLineView.setVisibility(View.GONE);
							if (shoutcastTextView != null)
								shoutcastTextView.setVisibility(View.GONE);
						}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackDescription != null) && (trackDescription.length() > 0))
						{
							if (descriptionHeadingView != null)
								descriptionHeadingView.setVisibility(View.VISIBLE);
							if (descriptionLineView != null)
								descriptionLineView.setVisibility(View.VISIBLE);
							if (descriptionTextView != null)
							{
								descriptionTextView.setText(trackDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so that it runs after layout; before
									// the view is measured there is no room to scroll.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeadingView != null)
								descriptionHeadingView.setVisibility(View.GONE);
							if (descriptionLineView != null)
								descriptionLineView.setVisibility(View.GONE);
							if (descriptionTextView != null)
								descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: // Progress dialog
			{
				if (pendingItem != null)
				{
					// Get track information
					final AudioItem item = pendingItem;

					// Live streams go to MetadataTask with their URL. Other items go to
					// AssetMetadataTask or FileMetadataTask through Audio498333TrackInfoCallback.
					if (item.trackType.isLive())
					{
						// A stream whose URL equals failedStreamUrl is not queried again. An empty
						// StreamInfo then shows only the title and description.
						if (hasNewInfoUrl(item.url))
						{
							pendingItem = item;

							MetadataTask.LoadCallback streamListener = new Audio498333ItemListener(this, item);

							MetadataTask metadataTask = new MetadataTask(streamListener);
							infoTask = metadataTask;
							metadataTask.execute(item.url);
						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						pendingItem = item;

						InfoCallback listener = new Audio498333TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;

							try
							{
								AssetFileDescriptor afd = null;
								String fileUrl = item.url;
								// Asset paths are joined with the playlist folder when it is set.
								// Example: folder "music" and url "a.mp3" open "music/a.mp3".
								String folder = playlist.folder;
								String path;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + fileUrl;
								else
									path = fileUrl;
								afd = getAssets().openFd(path);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// On a missing asset, the progress dialog is removed on the
								// handler and the info dialog shows the item's title and
								// description instead.
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new Audio498333FallbackRunnable(this, item));
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							infoTask = fileTask;
							fileTask.execute(item.url);
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, and
					// Audio498333ErrorRunnable is posted to the handler instead.
					if (handler != null)
						handler.post(new Audio498333ErrorRunnable(this));
				}
				break;
			}
		}
	}

	/**
	 * Returning from the write-settings screen (code 50): if writing is now allowed and a pair is
	 * pending, the flow continues with the storage step; otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // Write settings permission screen
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. A live stream cannot become
	 * a sound, and a ringtone also needs phone service. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type; it reports back through broadcasts
	 * to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (audioItem.trackType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the ringtone, notification and alarm constants; any other type throws.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Joins the available artist, album and year in parentheses after the title and, for remote
	 * items, appends the URL after a space. With no title only the URL is used. The result is
	 * always formatted through listening_to, even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					// Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)";
					// with only an album it gives "Song (B)" for album "B".
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}

				if (item.isRemote())
					text = (title.length() > 0 ? title + " " : title) + item.url;
				else
					text = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/*
	 * The binding between the service and our activity
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the LocalBinder, refreshes the controls, and restarts the blink
		// if this playlist is paused. It then reconciles the playlists and plays a pending
		// auto-play index or autostart.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
			serviceBound = true;

			// Refresh our display and playback
			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingPlaylist())
				{
					switch (audioService.getState())
					{
						case Paused:
						{
							if (blinkTimer != null)
								blinkTimer.start();
							break;
						}
					}
				}
			}

			// Update playlist with current state if needed
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service takes this playlist, set to start from the beginning.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						audioService.setResumeEnabled(false);
					}
					else
					{
						// A matching service playlist replaces the local object, so the list and
						// the service share one playlist and its current track. A service playing
						// an unrelated playlist keeps it.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}

					// The same one-shot auto-play that refreshAdapter handles, here for the case
					// where the adapter was filled before the binding existed.
					if (autoPlayIndex >= 0)
					{
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoStartPending = false;
					}
					else if (autoStartPending)
					{
						playTrack(0);
						autoStartPending = false;
					}
				}
			}

			// Indicators follow the stored modes, not the service's own settings.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called only when the service's process goes away, not on unbind; audioService keeps
			// its old reference.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache at its current file and merges this activity's own cache file into it.
	 * updateCacheStates then runs, so the sync sees the merged entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio498333_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Reconciles cache entries with the files on disk and with the player, off the main thread,
	 * and returns whether any entry changed. The activity reference must be set before execute,
	 * because every field is read through it.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		Audio498333 activity;

		@Override
		protected final Boolean doInBackground(Void... unused)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean canUseStorage = NetworkState.isStorageAvailable();
				boolean canUseNetwork = NetworkState.isAvailable();

				if (activity.audioService != null)
				{
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, active is false, so no row is
					// treated as the current track and any row marked PLAYING or STREAMING is set
					// to STOPPED.
					AudioItem activeItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem cursorItem = activity.playlist.getItem(i);
						if (cursorItem != null)
						{
							final String cursorTrackUrl = cursorItem.url;

							final boolean sameCursorTrack = cursorItem.matches(activeItem);

							// A cached entry whose file is missing, or whose storage is
							// unavailable, is marked uncached. A DOWNLOADED entry becomes cached
							// when its file exists and goes back to NONE when it does not.
							if (activity.audioCacheService.isTracked(cursorTrackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cursorTrackUrl);
								if (cacheItem.cached)
								{
									if (!(canUseStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheItem.fileName).exists())))
									{
										activity.audioCacheService.setCached(cursorTrackUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canUseStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheItem.fileName).exists()))
										activity.audioCacheService.setCached(cursorTrackUrl, true);
									else
										activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are queued again only while the network is up,
								// and only for remote, non-live tracks.
								if (canUseNetwork && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if ((cursorItem.isRemote()) && (!cursorItem.trackType.isLive()))
									{
										activity.audioCacheService.queueDownload(cursorItem.url);
									}
								}

								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A row left marked PLAYING or STREAMING is set to STOPPED
									// unless it is the service's current track.
									if ((!active) || (!sameCursorTrack))
									{
										activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state is set from the service, whether or not
							// the cache tracked it: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (active && sameCursorTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; play states are left as they
					// are.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem cursorItem = activity.playlist.getItem(i);
						if (cursorItem != null)
						{
							final String cursorTrackUrl = cursorItem.url;

							if (activity.audioCacheService.isTracked(cursorTrackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cursorTrackUrl);
								if (cacheItem.cached)
								{
									if (!(canUseStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheItem.fileName).exists())))
									{
										activity.audioCacheService.setCached(cursorTrackUrl, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canUseStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheItem.fileName).exists()))
										activity.audioCacheService.setCached(cursorTrackUrl, true);
									else
										activity.audioCacheService.setStatus(cursorTrackUrl, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing
		}

		/**
		 * Runs on the main thread, so it may touch the adapter. It redraws only if something
		 * changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean update)
		{
			if (isCancelled())
				return;

			if (update && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts. STATE_CHANGED updates the seek bar, times, buttons and
	 * blink, then redraws the rows and resyncs the cache states. POSITION_CHANGED moves the seek
	 * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isPlayingPlaylist())
				return;

			// === AudioService state broadcasts ===
			if ("com.mivorio.dev794332.app934587.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Handle state change
				if (state == AudioService.PlaybackState.Stopped)
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// A stop clears the title only when it shows real text; an unset or no_track
					// title is left as it is.
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
						;
					else
						setTrackTitle("");
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);

					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
				}
				else if (state == AudioService.PlaybackState.Playing)
				{
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					// Paused shows the play button and starts blinking the current time.
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheStates();
			}

			// === AudioService position broadcasts ===
			else if ("com.mivorio.dev794332.app934587.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar may be null after onStop cleared it. Only refreshPlaybackUi and the
				// Stopped branch look it up again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev794332.app934587.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			else if ("com.mivorio.dev794332.app934587.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else
				{
					// While stopped, a new now-playing text blanks the title if it currently shows
					// real text. If the title is unset or shows no_track, the new text is shown.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							;
						else
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}

			// === AudioService track change broadcasts ===
			else if ("com.mivorio.dev794332.app934587.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			// === Error broadcasts ===
			else if ("com.mivorio.dev794332.app934587.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app934587.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Just set title text
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev794332.app934587.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.mivorio.dev794332.app934587.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track and state
	 * when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist readPlaylist)
	{
		// Without a service or a playlist nothing happens.
		if ((audioService != null) && (readPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Callers set playlist to readPlaylist first, so this compares the service's
				// playlist with the new one. An equal playlist skips the index work; an unrelated
				// one makes the method return and the service keeps its own.
				if (!servicePlaylist.isEqual(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(readPlaylist))
						return;

					// Example: the service's index is 4, but its current item differs from item 4.
					// The service's item is looked up in the new list, first as an item and then
					// by URL; if found at 2, index 2 becomes current. Only an index that
					// isValidIndex accepts is applied.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if ((currentTrackIndex == -1) || (!AudioItem.equal(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())))
					{
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null)
						{
							int index = readPlaylist.indexOf(serviceTrack);
							if (index == -1)
								index = readPlaylist.indexOfUrl(serviceTrack.url);
							currentTrackIndex = index;
						}
						else
							currentTrackIndex = -1;
					}
					if (readPlaylist.isValidIndex(currentTrackIndex))
						readPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The new playlist takes the service's playback state, so the list shows what the
				// service is doing.
				readPlaylist.state = audioService.getState();
			}
			// Reached with a null service playlist too, so an empty service simply takes the new
			// one.
			audioService.setPlaylist(readPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the stored
	 * modes, sync it into the service, and refresh the adapter and indicators. LOADED also saves
	 * the playlist again and restarts the blink for a paused service; EXPANDED hides the spinner.
	 * NOT_LOADED starts an expansion, and an ERROR status of ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before playlist is replaced, so it tells whether the service held nothing
				// or held the old local playlist; only then is the new playlist handed to it again
				// below.
				boolean isConnectedToService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				Playlist readPlaylist = Audio498333_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// Set the track information
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the loaded playlist back through the manager, which replaces the
					// holder's content with this playlist.
					savePlaylist();

					if (isConnectedToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}

				}
			}

			else if ("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isConnectedToService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				Playlist readPlaylist = Audio498333_PlaylistManager.getCurrentPlaylist();
				if (readPlaylist != null)
				{
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// Set the track information
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isConnectedToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status = null;
				String statusString = intent.getStringExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// An unknown status name makes valueOf throw.
					status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/*
	 * Button handling
	 */
	@Override
	public void onClick(View view)
	{
		// Play sends the service the local playlist and its current index, or 0 without a
		// playlist. Prev and next go through the service when it plays this playlist; otherwise
		// they only move the local current index and redraw. Shuffle toggles, and repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev794332.app934587.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev794332.app934587.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingPlaylist guarantees a service here, so its rewind action can be used
				// directly.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Example: from ONE_TRACK one tap moves to ALL_TRACKS and toasts
				// repeating_all_songs.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	// === REFRESH HANDLING	===
	private void showRefreshAction()
	{
		// If the menu is not built yet, the request is remembered in startProgressWhenReady, for
		// onCreateOptionsMenu to honour.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		// Also drops a remembered request, so a menu built later shows no spinner.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, so it works after onStop cleared the field. For
	 * this playlist's loaded track it sets the maximum to the duration, sets position and times,
	 * and starts progressRunnable while playing. Otherwise it disables the bar, zeroes the times,
	 * shows no_track and stops blinking.
	 */
	private void refreshPlaybackUi()
	{
		// Configure the seek bar with the maximum and current values (if an audio module is playing)
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// text is set or it shows no_track, so a message set by the ERROR broadcast is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int playPosition = audioService.getCurrentPosition();
					if (playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormat.format(playPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					// Update progress every one secs until song ends
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist plays; the time text follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Buttons follow the service's playing flag; updatePlayPauseButtons checks the
				// playlist again.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Saving and loading the playlist
	private void loadPlaylistAfter(long millisecs)
	{
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
		// expansion.
		Intent loadIntent = new Intent(
			"com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.action.LOAD",
			null, this,
			Audio498333_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio498333_playlist.json");
		loadIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);

		startService(loadIntent);
	}

	/**
	 * Sends the manager a SAVE request for the JSON file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.mivorio.dev794332.app934587.Audio498333.PlaylistManager.action.SAVE",
			null, this,
			Audio498333_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev794332.app934587.PlaylistManager.extra.FILENAME", "Audio498333_playlist.json");

		// The playlist goes through the manager's static holder rather than the intent, so it is
		// set before the service is started.
		Audio498333_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Updates the seek bar and the current time. It reschedules itself every 1000 ms only while
	 * the service reports playing, so the chain ends at pause or stop, or once seekBar is null.
	 */
	private final Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// update the progress in one sec until song ends
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Shows exactly one of play or pause, when both are found.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause is shown only when requested and when this playlist is the one playing.
		showPause = showPause && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor. Every other mode resets
	 * the shuffle drawable and tints it with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat drawable in secondaryColor, ONE_TRACK the
	 * repeat-one drawable in accentColor, and ALL_TRACKS the plain drawable in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The accentColor filter set on the next line is the one left in effect.
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queuing new toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the view is missing, so the title logic and
	 * onSaveInstanceState see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Acts only when currentTimeView is known, and makes the time visible again so that a stopped
	 * blink never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time between visible and invisible to mark a paused track. It is
	 * started by the paused-state paths and stopped by stopBlinking and onDestroy.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * super is not called, so whatever the parent class does for this hook does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

}
