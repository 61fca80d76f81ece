/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers; onStop unbinds and unregisters them, so the service fields are null
 * whenever the activity is stopped and each use checks for null first. User actions from the play
 * and pause buttons, the options menu and the long-press context menu become direct calls on the
 * bound services or Intents started against them. Service broadcasts come back through the
 * receivers to update the seek bar, play and pause buttons, status text and menu item visibility.
 * The playlist and trackIndex fields together name the episode shown, and most checks compare them
 * with the service's playlist and playingIndex to decide whether the shown episode is the one
 * loaded in the player.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlenix.abdurrahmanalussi.AndromoActivity.ParentChecker;
import com.garlenix.abdurrahmanalussi.AudioService.PlaybackState;
import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.util.Date;

/**
 * This Activity shows details of Podcast Episode and
 * offers Play/Pause/Stop buttons for playing the Episode
 */

public class Podcast21908_Episode extends AndromoActivity {
    /**
     * Position of the Podcast21908 class within the activity class array, found once in onCreate
     * and passed to the analytics name lookup in loadTrack; -1 means it has not been looked up or
     * was not found.
     */
    int activityIndex = -1;

	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is true,
	 * download items may appear, and when false the download, cancel and delete options menu items
	 * are all hidden.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Set only from audioServiceConnection while bound and cleared in onStop or on disconnect, so
	 * every access in this class is preceded by a null check or by a helper that makes one.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * serviceBinding becomes true when bindService is requested and serviceBound when the
	 * connection arrives; onStart binds only when both are false, which keeps a second request
	 * from going out while the first is still pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * Same pair of flags as for the audio service, used by onStart to decide between binding the
	 * cache service and just reselecting its cache files.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager, so
	 * onStart registers only null ones and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Index of the shown episode in playlist, or -1 before any episode is loaded; it is saved
	 * under the key "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Decides what Play does for a remote, downloadable episode that is not cached yet: STREAM
	 * plays it over the network, any other mode downloads it with autoplay; onStart overwrites
	 * this default from the stored preferences.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status refresh posted after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * While false, onCreateOptionsMenu removes the share item, so the share handler is reachable
	 * only when this is set.
	 */
	private boolean shareEnabled = false;
	private int toolbarColor;
	/**
	 * Colour for the play and pause icons and the header texts; applyToolbarColor replaces this
	 * default with the toolbar text colour or a contrast colour derived from the toolbar theme.
	 */
	private int toolbarIconColor = 0xdfffffff;

	/**
	 * Cached from onCreateOptionsMenu so visibility can be changed later without the Menu object;
	 * they stay null until the menu is first created, which is why every updater checks them.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Holds progress in the same units as audioService positions; loadTrack multiplies a duration
	 * in seconds by 1000, so 90 becomes a maximum of 90000. onStop clears it and getSeekBar or
	 * refreshProgress look it up again.
	 */
	private SeekBar seekBar;

	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Single instances are reused so updatePlayPauseButtons can swap the click handler of the
	 * whole buttons area between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView statusText;

	private View buttonsView;

	/**
	 * Flag flipped on each blink tick to alternate the current time text between visible and
	 * invisible.
	 */
	private boolean statusVisible;
	// Toggles the visibility of the current time text while playback is paused
	private ProgressBlinker statusBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public void run() {
			// The text view is looked up lazily by setCurrentTime, so a tick can arrive before it
			// exists; each tick applies the flag and then flips it, e.g. visible, invisible,
			// visible.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Obtained in onCreate, before onStart registers the three receivers on it; broadcasts
	 * delivered through it stay inside this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Get the Activity title of this Activity to be displayed in Analytics reports.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21908_activity_title);
	}

	/**
	 * Get the Activity type of this Activity to be displayed in Analytics reports.
	 * (For example, activity might contain list of Categories, Articles, etc.)
	 */
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Optional part of code that may be used to handle custom status bar color.
	 * @return true if your activity will handle custom color; otherwise false
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Return true if this activity is part of Detail hierarchy.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Indicate if this activity supports Toolbar menu option.
	 * @return true if Toolbar supported; otherwise false
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Indicate if this activity supports navigation back to its parent activity.
	 * @return true if the parent activity is reachable
	 */
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static parentChecker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/** Names of classes of parent activity (-ies) that come before this one */
	@Override
	public String[] getParentClassNamesArray() {
		// These class names are the ones onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Optional part to handle toolbar initial color.
	 *
	 * @param color The color returned from Theme attribute
	 * @param textColor The text contrasting color
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 means no swatch colour was found, so the controls bar and episode header
		// keep their current background; the text and icon colours are still applied below in both
		// cases.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	/**
	 * Apply swatch colors to activity text fields.
	 * @param color The new color to apply.
	 */
	private void applyToolbarColor(int color) {
		// With -1 the icon colour is derived as a contrast to the toolbar theme colour; if the
		// theme attribute resolves to 0, toolbarIconColor keeps its previous value and that is
		// what gets applied.
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getContrastColor(ThemeAttrs.getThemeColor(this, toolbarTheme));
				toolbarIconColor = color;
			}
		} else {
			toolbarIconColor = color;
		}

		// Each view is looked up and null-checked separately because the controls come from a
		// ViewStub that may not have been inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarIconColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarIconColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Set content view.
	 * If your activity supports Toolbar, then set layout resource that contains
	 * Toolbar (or AppBar+Toolbar)
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Complete initialization tasks that need to be run after
	 * the view has been created.
	 *
	 * @param savedInstanceState Bundle from onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart, because onStart registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21908_activity_title);

		// Inflate the layout for the Play/Pause control buttons
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the episode controls layout; after inflation the play, pause and
		// buttons views below can be found by id.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id that the inflated root has in its own layout instead of
			// assigning a new one.
			controlsStub.setInflatedId(View.NO_ID);
			// A null result means no controls view was produced, and the stub is hidden instead.
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				// Could not inflate music controls, so don't show the view stub
				controlsStub.setVisibility(View.GONE);
			}
		}
		// On a new activity instance these fields are null, so each lookup runs; registering for a
		// context menu makes a long press open the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Look up the index of the parent podcast activity in the activity class lists
		if (activityIndex == -1) {
			int[] classArrays = {R.array.activity_000_classes};

			// The outer loop covers the single class array; the inner loop prefixes each entry
			// with the package name and compares it with the full Podcast21908 class name, so an
			// entry "Podcast21908" at position 3 gives activityIndex 3.
			for (int i = 0; i <= 0; ++i) {
				String[] classes = getResources().getStringArray(classArrays[i]);
				String packagePrefix = getPackageName() + ".";
				int found = -1;

				for (int index = 0; index < classes.length; ++index) {
					if ("com.garlenix.abdurrahmanalussi.Podcast21908".equals(packagePrefix + classes[index])) {
						found = index;
						break;
					}
				}
				if (found != -1) {
					activityIndex = found;
					break;
				}
			}
		}
		// The saved index is restored even when playlist is still null, as it is on a new
		// instance; onStart then fetches the shared playlist and loads this index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// Only runs when a playlist is already set and no track was restored; the extra
		// TRACK_INDEX picks the episode and -1 means none was passed.
		if (playlist != null && trackIndex == -1) {
			// Get track number passed from previous activity, if any
			Intent intent = getIntent();
			if (intent != null) {
				int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21908_PlaylistManager.getSharedPlaylist();
				loadTrack(extraTrackIndex);
			}
		}

		/*
		 * Load the content ad.
		 */
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is loaded again from onDelayedAdLoad into the same layout.
		AdLoader.load(this, contentView);

		// Hardware volume keys then change the music stream, which is the stream the player uses,
		// while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyToolbarColor take its colour from the toolbar theme until
		// onToolbarSwatchReady supplies a real one.
		applyToolbarColor(-1);
	}

	/**
	 * Add the given menu item to the context menu if it was not added previously.
	 * @param menu ContextMenu to add item to
	 * @param id ID of menu item
	 * @param text String resource ID for the text to show for the menu item
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		// Keeps each id at most once in the menu; ids 11 to 19 are the values
		// onContextItemSelected switches on.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, text);
		}
	}

	/*
	 * Create the context menu for this Activity.
	 */
	@Override
	public void	onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// With no cache service or no playlist, the menu shows only this header title and no
		// items.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Three layouts: a downloadable episode not yet cached gets download, cancel, stream,
			// pause and stop; a cached downloadable one gets play, pause and stop; any other
			// episode gets play, pause and stop.
			if (audioItem != null && audioItem.isDownloadable()) {
				if (!audioCacheService.isInCache(getCurrentFileUri())) {
					// canDownload rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so both
					// download entries are offered only for other cache states.
					if (downloadEnabled && canDownload(getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String fileUri = getCurrentFileUri();
					CacheStatus status;
					boolean allowStream = true;

					if (audioCacheService != null) {
						status = audioCacheService.getStatus(fileUri);
						// Stream is offered unless the file is streaming, downloading, downloaded,
						// playing or paused; a QUEUED file can still be streamed, for example.
						allowStream = status != CacheStatus.STREAMING &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING &&
								status != CacheStatus.PAUSED;
					}
					if (allowStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackPlaying is evaluated first and is false when audioService is
					// null, so audioService is dereferenced only when it is bound.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// When audioService is null, isCurrentTrackPlaying returns false, the
					// condition short-circuits and Play is added without touching the service.
					if (audioService == null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						// Audio service is available
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// audio service is available
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only after the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for a cached file whatever its download state was.
			if (audioCacheService.isInCache(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Implementation class for Play button click.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * On click, handle Play button click.
		 *
		 * @param view The clicked view
		 */
		@Override
		public void onClick(View view) {
			// Uses the play mode read from preferences, so for an uncached remote episode the
			// button may start a download instead of playback.
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Implementation class for Pause button click.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		/**
		 * On click, handle Pause button click.
		 *
		 * @param view The clicked view
		 */
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Start playback of the current audio item.
	 */
	private void startPlayback(PlayMode playerMode) {
		// A missing playlist or an index the playlist rejects makes the click do nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// The bound service gets this playlist before the PLAY intent, so the TRACK_INDEX
			// extra refers to it; player type 2 is also the type the STATE_CHANGED receiver and
			// the service connection look for.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setStreamMode(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				// An item that is active or loading is resumed from the seek bar position, which
				// is also stored as the file's cached progress so a later restore starts at the
				// same point.
				if (audioItem.isActive() || audioItem.isLoading()) {
					Intent playIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 2);
					int audioItemPosition = getSeekPosition();
					playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_TO", audioItemPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, audioItemPosition);
					}
					setStatusText(CacheStatus.PLAYING);
					startAndBindService(playIntent);
				} else if (!audioItem.isLocal() && audioItem.isDownloadable()) {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					// Status reads PLAYING unless the bound service is already streaming this same
					// file, in which case it reads STREAMING.
					if (audioCacheService.isInCache(audioItem.uri)) {
						// stream audio from the cache
						Intent playIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 2);
						int audioItemPosition = getSeekPosition();
						playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_TO", audioItemPosition);
						audioCacheService.setProgress(audioItem.uri, audioItemPosition);
						CacheStatus status = CacheStatus.PLAYING;
						if (audioService != null) {
							if (isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								status = CacheStatus.STREAMING;
							}
						}
						setStatusText(status);
						startAndBindService(playIntent);
					} else {
						// Status reads STREAMING unless the bound service already plays this same
						// file from the cache, in which case it reads PLAYING.
						if (playerMode == PlayMode.STREAM) {
							Intent playIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 2);
							int audioItemPosition = getSeekPosition();
							playIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_TO", audioItemPosition);
							audioCacheService.setProgress(audioItem.uri, audioItemPosition);
							CacheStatus status = CacheStatus.STREAMING;
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isFromCache()) {
									status = CacheStatus.PLAYING;
								}
							}
							setStatusText(status);
							startAndBindService(playIntent);
						} else {
							// Download mode starts no playback now; nothing happens when
							// canDownload rejects the current cache state or the URI is empty.
							if (canDownload(audioItem.uri)) {
								final String fromUri = audioItem.uri;
								if (fromUri != null && fromUri.length() > 0) {
									if (NetworkChecker.isExternalStorageAvailable()) {
										// The seek position is stored first so that playback
										// started after the download can resume from it.
										audioCacheService.setProgress(audioItem.uri, getSeekPosition());
										// As context item 11 does: AudioService plays the track once it is downloaded.
										PendingIntent autoplayIntent = Podcast21908.createAutoplayIntent(this, playlist,
												trackIndex, audioItem.title, RequestCodes.nextRequestCode());
										// A false result means the download was not started, which
										// is reported with a toast.
										boolean result = audioCacheService.downloadFile(fromUri, false, true, autoplayIntent);
										if (!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pause playback of the current audio item.
	 */
	private void pausePlayback() {
		// Pausing applies only when the service holds a matching playlist at this trackIndex;
		// otherwise the click is ignored.
		if (audioService != null) {
			if (playlist != null) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				boolean isSameTrack = audioService.playingIndex == trackIndex;
				if (isSameTrack && playlistMatches) {
					if (audioCacheService != null) {
						// The cache status is set to PAUSED before the PAUSE intent is sent, so
						// cache broadcasts and the status text already show the paused state.
						audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
					}
					Intent pauseIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.PAUSE", null,
							getApplicationContext(), AudioService.class);
					startService(pauseIntent);
				}
			}
		}
	}

	/**
	 * Handle other context menu selection.
	 *
	 * @param item The selected item
	 * @return true if handled; otherwise false
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that return true skip the analytics title lookup at the end; only stream, play,
		// and download-and-play with a found item reach it through break.
		int audioItemPosition;
		Intent intent;

		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A new request code keeps this PendingIntent apart from earlier ones built
					// from equal Intents, which would otherwise be reused.
					int requestCode = RequestCodes.nextRequestCode();
					PendingIntent autoplayIntent = Podcast21908.createAutoplayIntent(this, playlist,
							trackIndex, audioItem.title, requestCode);

					// Start download service intent with autoplay option
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
					} else {
						// Without a bound cache service the same request is sent as a DOWNLOAD
						// intent whose extras carry the URI, the autoplay flag and the
						// PendingIntent.
						intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", true);
						intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 12:
			if (audioCacheService != null) {
				// Plain download; the intent fallback below carries AUTOPLAY false to match.
				audioCacheService.downloadAutoplay(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				// Cancel needs the bound service; there is no intent fallback here.
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		case 15:
			startPlayback(playerMode);
			break;
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Rewind seeks the service to 0, stores 0 as progress for the playlist's current
				// item, and resets the bar and time text only if this episode is the one loaded in
				// the player.
				audioItemPosition = 0;
				audioService.seekTo(audioItemPosition);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, audioItemPosition);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				// Without a bound service, deletion is requested with a DELETE intent naming the
				// file URI.
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Handle hardware back button.
	 */
	@Override
	public void onBackPressed() {
		// finish runs first, and the default back handling then runs too.
		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// References to the four items are kept so onPrepareOptionsMenu and the update helpers can
		// change their visibility later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is enabled, the share item is pinned to the toolbar with an icon; otherwise
		// it is removed from the menu.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again into the same layout as onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentView);
	}

	/**
	 * Handle item selection.
	 *
	 * @param item The selected item
	 * @return Return true if handled; otherwise false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for unknown ids, which are then passed to the superclass at the end.
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			handled = true;
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadAutoplay(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", false);
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			// Jumps to the playlist's current index when there is one; otherwise a toast explains
			// why, and the item still counts as handled.
			String message = null;
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
					handled = true;
				} else {
					message = getString(R.string.no_current_track);
				}
			} else {
				message = getString(R.string.error_no_playlist);
			}
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.share:

			// Builds "title (artist, album, date) uri", leaving out empty parts: with artist and
			// date but no album this gives "title (artist, date) uri", and with only an album
			// "title (album) uri".
			StringBuilder sb = new StringBuilder();
			String what = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String artist = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.pubDate;
					boolean hasArtist = false;
					if (artist != null && artist.length() > 0) {
						hasArtist = true;
					}
					boolean hasAlbum = false;
					if (album != null && album.length() > 0) {
						hasAlbum = true;
					}
					boolean hasDate = false;
					if (pubDate != null && pubDate.length() > 0) {
						hasDate = true;
					}
					sb.append(audioItem.title);
					String episodeDate = null;
					if (hasArtist || hasAlbum || hasDate) {
						sb.append(" (");
						if (hasArtist) {
							sb.append(artist);
							if (hasAlbum) {
								sb.append(", ");
								sb.append(album);
							}
							if (hasDate) {
								// The date is appended only if DateParser can parse pubDate; an
								// unparseable date is left out of the text.
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									// Abbreviated month and day names with the date shown.
									int flags = DateUtils.FORMAT_ABBREV_ALL + DateUtils.FORMAT_SHOW_DATE;
									episodeDate = DateUtils.formatDateTime(this, date.getTime(), flags);
									sb.append(", ");
									sb.append(episodeDate);
								}
							}
						} else if (hasAlbum) {
							sb.append(album);
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									int flags = DateUtils.FORMAT_ABBREV_ALL + DateUtils.FORMAT_SHOW_DATE;
									episodeDate = DateUtils.formatDateTime(this, date.getTime(), flags);
									sb.append(", ");
									sb.append(episodeDate);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								int flags = DateUtils.FORMAT_ABBREV_ALL + DateUtils.FORMAT_SHOW_DATE;
								episodeDate = DateUtils.formatDateTime(this, date.getTime(), flags);
								sb.append(episodeDate);
							}
						}
						sb.append(")");
					}

					sb.append(" ");
					sb.append(audioItem.uri);
				}
				// When a playlist exists, the built text replaces the activity title used as the
				// default subject.
				what = sb.toString();
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			// Stop is sent only when the service holds a playlist matching this one.
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
			case R.id.rewind:
				// Same rewind steps as the context menu entry: seek to 0, store 0 as progress,
				// reset the bar only for the loaded episode.
				if (isPlaylistActive()) {
				int audioItemPosition = 0;
				audioService.seekTo(audioItemPosition);
				if (audioCacheService!=null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri,
									audioItemPosition);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 * Complete initialization after all stages of Activity life cycle are completed
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The shared playlist is taken only when none is set, so a playlist adopted from the
		// service is kept across restarts.
		if (playlist == null) {
			playlist = Podcast21908_PlaylistManager.getSharedPlaylist();
		}
		if (playlist != null) {
			int episodeNum = -1;
			// A restored or earlier index wins; otherwise the launching intent's TRACK_INDEX extra
			// is used, and -1 leaves nothing loaded.
			if (trackIndex != -1) {
				episodeNum = trackIndex;
				loadTrack(episodeNum);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					episodeNum = intent.getIntExtra("TRACK_INDEX", -1);
					if (episodeNum != -1) {
						loadTrack(episodeNum);
					}
				}
			}
		}

		// Get play mode preference
		playerMode = PodcastPreferences.readPlayMode(this);

		// Binds with a START action so BIND_AUTO_CREATE creates the service if needed;
		// serviceBinding stays true until onStop, which keeps later calls from binding again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.garlenix.abdurrahmanalussi.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent startIntent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound so it keeps running after onStop
			// unbinds; the two bind flags are distinct bits, so adding them gives the same value
			// as or-ing them.
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.mergeCache("Podcast21908_cache.dat");
			}
		}
		// Each receiver is created and registered only when absent, so repeated onStart calls
		// never register twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garlenix.abdurrahmanalussi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Looks the seek bar up again, which onStop cleared, and shows live or saved progress.
		refreshProgress();
	}

	/**
	 * Save the activity state in the Bundle
	 *
	 * @param savedInstanceState The bundle to store state in
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate to restore the shown episode.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Release services and receivers while the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The cache state is saved while audioCacheService still refers to the bound service,
		// since it is set to null below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these forces fresh lookups after a restart; the time text views and download
		// bar stay cached.
		statusText = null;

		seekBar = null;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Set the current track for this activity when passed in Intent.
	 *
	 * @param intent the Intent for a new Activity launch
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes the new extras visible to later getIntent calls such as the one in
			// onStart.
			setIntent(intent);
			Playlist sharedPlaylist = Podcast21908_PlaylistManager.getSharedPlaylist();
			if (sharedPlaylist != null) {
				// A null shared playlist leaves the current playlist in place.
				playlist = sharedPlaylist;
			}
			int episodeNum = intent.getIntExtra("TRACK_INDEX", -1);
			if (episodeNum != -1) {
				loadTrack(episodeNum);
			}
		}
	}

	/**
	 * Complete option selection processing, if any, before the activity menu is displayed.
	 *
	 * @param menu the options menu as last shown or first initialized by
	 *             onCreateOptionsMenu()
	 * @return Return true to display the menu; return false to not display it
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to item is shown only when the service holds this playlist and its current index
		// differs from the shown one, e.g. current 2 and shown 5.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean showMenuItem = (playlistMatches &&
							currentIndex != -1 && currentIndex != trackIndex);
				goToCurrentTrackItem.setVisible(showMenuItem);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download is visible for a downloadable, uncached file that canDownload accepts, cancel
		// for one that is queued or downloading, and delete for any cached file.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null && audioItem.isDownloadable() &&
					!audioCacheService.isInCache(fileUri));

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isInCache(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Load the track that matches the given index in the playlist
	 *
	 * @param trackIndex Index of the track to load
	 */
	private void loadTrack(int trackIndex) {
		boolean isDownloaded = false;

		if (playlist == null) {
			return;
		}
		// When no item comes back, nothing changes and trackIndex keeps its previous value.
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {

			CacheStatus status = CacheStatus.NONE;

			// The field is set before the helpers below run because getCurrentFileUri and the
			// status checks read it.
			this.trackIndex = trackIndex;

			String title = audioItem.title;
			String description = audioItem.description;
			String artist = "";
			String publishDate = "";
			// A parsable date becomes a relative span against now with minute resolution and
			// abbreviated month; an unparsable one is shown as the raw pubDate text.
			if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
				Date date = DateParser.parse(audioItem.pubDate);
				Date currentDate = new Date();
				if (date != null) {
					int relFlags = DateUtils.FORMAT_ABBREV_MONTH + DateUtils.FORMAT_ABBREV_RELATIVE;
					publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
							currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, relFlags).toString();
				} else {
					publishDate = audioItem.pubDate;
				}
			}

			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(title);
			}

			TextView trackTextView = (TextView) findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null) {
				String trackMsg;

				// The position is shown one-based: index 0 in a 12-episode playlist gives the
				// arguments 1 and 12.
				trackMsg = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				if (trackTextView != null) {
					trackTextView.setText(trackMsg);
					trackTextView.setVisibility(TextView.VISIBLE);
				}
			} else {
				if (trackTextView != null) {
					trackTextView.setVisibility(TextView.GONE);
				}
			}

			TextView dateTextView = (TextView) findViewById(R.id.date_text);
			if (publishDate != null && publishDate.length() > 0) {
				if (dateTextView != null) {
					dateTextView.setText(publishDate);
					dateTextView.setVisibility(TextView.VISIBLE);
				}
			} else {
				if (dateTextView != null) {
					dateTextView.setVisibility(TextView.GONE);
				}
			}

			TextView descriptionView = (TextView) findViewById(R.id.description_text);
			if (descriptionView != null) {
				// Only a null description is replaced by the placeholder text; an empty one is
				// shown as it is.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				descriptionView.setText(description);
			}

			TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistView = (TextView) findViewById(R.id.artist_text);
			if (artist != null && artist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(TextView.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(artist);
					artistView.setVisibility(TextView.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(TextView.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(TextView.GONE);
				}
			}

			// Status text first reflects the cache state, and the download bar is hidden unless
			// that state is DOWNLOADING.
			updateStatusFor(audioItem.uri);
			status = CacheStatus.NONE;
			if (audioCacheService != null) {
				status = audioCacheService.getStatus(audioItem.uri);
			}
			if (status != CacheStatus.DOWNLOADING) {
				hideDownloadProgress();
			}

			// Shows the saved position for this file when it is greater than zero.
			restoreProgress(audioItem.uri);

			int audioItemDuration = audioItem.duration;
			// A duration in seconds sets the total time text and a seek bar maximum in
			// milliseconds, e.g. 1800 gives 1800000; a duration of 0 leaves both as they were.
			if (audioItemDuration > 0) {
				String totalTime = FormatUtils.formatDuration(audioItemDuration);
				setTotalTime(totalTime);
				if (getSeekBar() != null) {
					seekBar.setMax(audioItemDuration * 1000);
				}
			}

			// Both menu updates compare with the current visibility and invalidate the options
			// menu only on a change.
			updateGoToCurrentItem();
			updateCacheMenuItems();
			// The service's playback state decides the status: Playing shows the cache status or
			// PLAYING when it is NONE, Paused starts the blink, Stopped resets the bar and shows
			// the cache status or STOPPED, Preparing may show buffering.
			if (audioService != null) {
				updatePlayPauseButtons(audioService.isPlaying());

				PlaybackState state = audioService.getState();

				if (state == PlaybackState.Playing) {
					refreshProgress();
					stopStatusBlink();
					String fileUri = getCurrentFileUri();
					status = CacheStatus.PLAYING;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(fileUri);
						if (status == CacheStatus.NONE) {
							status = CacheStatus.PLAYING;
						}
					}
					setStatusText(status);
				} else if (state == PlaybackState.Paused) {
					startStatusBlink();
					status = CacheStatus.PAUSED;
					setStatusText(status);
				} else if (state == PlaybackState.Stopped) {
					resetSeekBar();
					stopStatusBlink();
					String fileUri = getCurrentFileUri();
					status = CacheStatus.STOPPED;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(fileUri);
						if (status == CacheStatus.NONE) {
							status = CacheStatus.STOPPED;
						}
					}
					setStatusText(status);
				} else if (state == PlaybackState.Preparing) {
					stopStatusBlink();
					isDownloaded = false;
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(this.trackIndex);
						if (item != null && item.isDownloadable()) {
							if (audioCacheService != null) {
								isDownloaded = audioCacheService.isInCache(item.uri);
							}
							if (!isDownloaded) {
								// Buffering is shown only for a downloadable item that is not in
								// the cache, since a cached file does not need it.
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
			String activityTitle = getActivityTitleForAnalytics();
			String activityType =  "Podcast (" + AnalyticsHelper.getActivityName(this, activityIndex) + ")";
		}
	}

	/**
	 * Reset the SeekBar and Current Time text.
	 */
	private void resetSeekBar() {
		// The field may be null after onStop, so it is looked up again before resetting.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Refresh the position indicator in the SeekBar showing the current position in the file.
	 */
	private void refreshProgress() {

		// Always looked up again because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean playlistMatches = false;
			if (playlist != null) {
				playlistMatches = playlist.matches(audioService.getPlaylist());
			}
			boolean trackIndexMatches = (audioService.playingIndex == trackIndex);
			boolean isSameTrack = (playlistMatches && trackIndexMatches);

			// When the service has this episode loaded, the bar shows its live duration and
			// position; otherwise it shows the position saved in the cache for this file.
			if (audioService.isLoaded() && isSameTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				// A position of 0 or less shows 0:00 rather than a formatted value.
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatPosition(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatPosition(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-per-second chain of progressUpdater while the service is
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int lastProgress = audioCacheService.getProgress(audioItem.uri);
					if (lastProgress > 0) {

						seekBar.setProgress(lastProgress);
						setCurrentTime(FormatUtils.formatPosition(lastProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache service or item only the bar is reset; the time text keeps its
					// previous value.
					seekBar.setProgress(0);
				}
			}

			// The listener is set again on each refresh; user drags seek the service only when
			// this episode is loaded, while the time text and saved progress are updated whenever
			// the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
					if (isFromUser) {
						if (audioService != null) {
							boolean playlistMatches = ((playlist != null) && playlist.matches(audioService.getPlaylist()));
							boolean isSameTrack = ((playlistMatches) &&
									(audioService.playingIndex == trackIndex));
							if (isSameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatPosition(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing this same episode.
			updatePlayPauseButtons((audioService.isPlaying() && isSameTrack));
		}
	}

	/**
	 * Periodic updater used to move the seek bar while the audio is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Each run re-posts itself after 1000 ms only while playing, so the chain ends on pause,
		// when the service is unbound, or once onStop clears seekBar.
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean playlistMatches = ((playlist != null) && playlist.matches(audioService.getPlaylist()));
						boolean isSameTrack = ((playlistMatches) && (audioService.playingIndex == trackIndex));
						if (isSameTrack) {
							int pos = audioService.getPosition();
							if (pos > 0) {
								seekBar.setProgress(pos);
								setCurrentTime(FormatUtils.formatPosition(pos));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Update the Go To Current Track option menu item.
	 * Controls visibility of item that moves to index of current track.
	 */
	private void updateGoToCurrentItem() {
		// Visible when the service is bound, an episode is shown, the playlists match and the
		// playlist's current index differs from trackIndex; a change invalidates the options menu.
		boolean currentlyVisible = false;
		if (goToCurrentTrackItem != null) {
			currentlyVisible = goToCurrentTrackItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (currentlyVisible != visible) {
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Set the current time in the TextView
	 *
	 * @param time The time to set
	 */
	private void setCurrentTime(String time) {
		// Lazy lookup; the cached view is kept because it is also used by the blink task.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Set the total time in the TextView
	 *
	 * @param time The time to set
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Update the visibility of the download, cancel download and delete option menu items.
	 */
	private void updateCacheMenuItems() {
		// Collects whether any item changed so the options menu is invalidated once at most, and
		// only when something changed.
		boolean optionsMenuChanged = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null && audioItem.isDownloadable() &&
							!audioCacheService.isInCache(fileUri));

			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean visible = (downloadable && canDownload(fileUri));
				if (currentlyVisible != visible) {
					downloadItem.setVisible(visible);
					optionsMenuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// The cancel item here is shown only for a DOWNLOADING status of a downloadable,
				// uncached file.
				boolean visible = (downloadable && ((audioCacheService != null) &&
						audioCacheService.getStatus(fileUri)== CacheStatus.DOWNLOADING));
				if (currentlyVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					optionsMenuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean visible = audioCacheService.isInCache(getCurrentFileUri());
				if (currentlyVisible != visible) {
					deleteItem.setVisible(visible);
					optionsMenuChanged = true;
				}
			}
		} else {
			// Without the cache service or a playlist, every cache item that is visible is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsMenuChanged = true;
			}
		}
		if (optionsMenuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Return true if audio service is available and the current playlist is active
	 */
	private boolean isPlaylistActive() {

		boolean result = false;

		// False whenever the service is unbound or there is no playlist; otherwise the playlists'
		// matches check decides.
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Return true if audio service is available and the current playlist's track, given by
	 * trackIndex, is the current track playing.
	 */
	private boolean isCurrentTrackPlaying() {

		// Short-circuit order makes sure audioService and playlist are non-null before the
		// playlist comparison and the playingIndex read.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()) &&
				audioService.playingIndex == trackIndex;
	}

	/**
	 * Get the URI of the current AudioItem in the playlist
	 *
	 * @return The URI
	 */
	private String getCurrentFileUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex; callers
		// compare with equals, and isCurrentFile rejects empty URIs.
		String result = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				result = audioItem.uri;
			}
		}
		return result;
	}

	/**
	 * Return true if the given file is the current one in the Playlist
	 *
	 * @param fileUri The file URI
	 * @return True if match
	 */
	private boolean isCurrentFile(String fileUri) {
		// A null or empty URI is never treated as the current file, even when getCurrentFileUri is
		// also empty.
		return (fileUri != null) && (fileUri.length() > 0) && fileUri.equals(getCurrentFileUri());
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Return true if the given file is currently being downloaded or is queued for downloading.
	 *
	 * @param fileUri The file URI
	 * @return True if match
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		// False while the cache service is unbound.
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUri);
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		return result;
	}

	/**
	 * Update the status field with the file status (if known)
	 *
	 * @param fileUri The file URI
	 */
	private void updateStatusFor(String fileUri) {
		// Without the cache service the status text is left unchanged.
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUri);
			setStatusText(status);
		}
	}

	/**
	 * Resolve the cache status for the given URI, falling back to the provided default
	 * when the audio cache service is unavailable or returns NONE.
	 *
	 * @param fileUri The file URI
	 * @param fallback The status to use when no cached status is known
	 * @return The resolved CacheStatus
	 */
	private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallback) {
		// The fallback replaces both an unbound service and a NONE status; e.g. NONE with fallback
		// PLAYING gives PLAYING.
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		}
		if (status == CacheStatus.NONE) {
			status = fallback;
		}
		return status;
	}

	/**
	 * Set the status message in the status TextView
	 *
	 * @param status The CacheStatus to set
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Set the specified text in the status TextView.
	 */
	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Update the Play and Pause controls for the current track.
	 * @param isPlaying Indicates if current track is the one currently playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Playing hides play and shows pause, and the whole buttons area then pauses on click;
		// otherwise the reverse.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Return true if the specified file can be downloaded, i.e. it is not queued,
	 * downloading, downloaded or playing.
	 *
	 * @param uri File URI to check
	 * @return true if download is allowed
	 */
	private boolean canDownload(String uri) {
		// False while the cache service is unbound, so download options stay hidden until it
		// connects.
		boolean result = false;
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			result = (status != CacheStatus.QUEUED) &&
						(status != CacheStatus.DOWNLOADING) &&
						(status != CacheStatus.DOWNLOADED) &&
						(status != CacheStatus.PLAYING);
		}
		return result;
	}

	/**
	 * Get the current position of the seek bar.
	 *
	 * @return The seek bar progress
	 */
	private int getSeekPosition() {
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	/**
	 * Connection to the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference that may no longer refer to a service; in that case the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			refreshProgress();

			// Reconciles playlists: an empty service takes this one, a matching one replaces ours
			// so both share the service's instance, and a different idle one is replaced; a
			// playlist being prepared, played or paused is left alone.
			if (playlist != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist == null || playingPlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.matches(playingPlaylist)) {
					playlist = playingPlaylist;
				} else if (playingPlaylist.playbackState != PlaybackState.Preparing  &&
						playingPlaylist.playbackState != PlaybackState.Playing &&
						playingPlaylist.playbackState != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Lets onPrepareOptionsMenu recompute the go-to item now that the service is
				// known.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// Starts the pause blink only when the shown episode is the playlist's current
					// item and the same item the paused service holds.
					if (playlist.getCurrentIndex() == trackIndex) {
						// If current Track is paused, start the status blink
						if (audioService.state == PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								AudioItem currentItem = audioService.getCurrentItem();
								if (audioItem.isSameAs(currentItem)) {
									startStatusBlink();
								}
							}
						}
					}
				}
			} else {
				// Restore playlist and update UI
				Playlist playingPlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's player-type-2
				// playlist when its class name equals this class or contains the stored fragment,
				// and loads its current index.
				if (playingPlaylist != null && playingPlaylist.size() > 0) {
					int playerType = audioService.getPlayerType();
					if (playerType == 2) {
						String activityClassName = Podcast21908_Episode.this.getClass().getName();
						boolean matches = activityClassName.equals(playingPlaylist.className);
						if (!matches) {
							String fragment = playingPlaylist.classNameFragment;
							matches = (activityClassName.contains(fragment));
						}
						if (matches) {
							playlist = playingPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Binding flags are not reset here, so onStart will not bind again until onStop clears
			// them.
			serviceBound = false;
			audioService = null;
		}

	};
	/**
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound flag is set even if the reference is null; the null check below then skips
			// the setup.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The shared cache file is selected first and this podcast's cache merged into it;
				// the LOADED receiver reacts to both file names.
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.mergeCache("Podcast21908_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatusFor(audioItem.uri);
						boolean isCurrentTrackPlaying = false;
						if (audioService != null) {
							boolean playlistMatches = playlist.matches(audioService.getPlaylist());
							boolean isSameTrack = audioService.playingIndex == trackIndex;
							isCurrentTrackPlaying = (playlistMatches && isSameTrack);
						}
						// Saved progress is restored only when the episode is not loaded in the
						// player, so a live position is not overwritten.
						if (!isCurrentTrackPlaying) {
							restoreProgress(audioItem.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}

	};

	/**
	 * Restore the saved playback position of the given file to the seek bar.
	 */
	private void restoreProgress(String uri) {
		// Only a positive saved position is applied; 0 leaves the bar as it is.
		if (audioCacheService != null) {
			int lastProgress = audioCacheService.getProgress(uri);
			if (lastProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(lastProgress);
					setCurrentTime(FormatUtils.formatPosition(lastProgress));
				}
			}
		}
	}

	/**
	 * Start service for Audio playback.
	 *
	 * @param startIntent Intent used to start service
	 */
	private void startAndBindService(Intent startIntent) {
		// Starting before binding keeps the service running after onStop unbinds; when already
		// bound, only the progress display is refreshed.
		startService(startIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Hide the download progress bar.
	 */
	private void hideDownloadProgress() {
		// Lazy lookup, shared with the downloader receiver which also sets this field.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// AudioServiceReceiver
	/**
	 * Receiver for AudioService broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive broadcasts from AudioService and take appropriate action
		 *
		 * @param context The receiver's Context
		 * @param intent The received Broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// STATE_CHANGED is applied only for player type 2 when the broadcast item is the
			// playlist's current item and that index is the shown one; for any other item the
			// display is reset to a stopped look.
			String action = intent.getAction();
			if ("com.garlenix.abdurrahmanalussi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.STATE");
				int playerType = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem =
						intent.getParcelableExtra("com.garlenix.abdurrahmanalussi.extra.CURRENT_ITEM");

				// Update the status text field with current playback state
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf throws if the extra is missing or is not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					CacheStatus status;
					if (state == PlaybackState.Playing) {
						refreshProgress();
						stopStatusBlink();
						String fileUri = getCurrentFileUri();
						status = resolveCacheStatus(fileUri, CacheStatus.PLAYING);
						setStatusText(status);
					} else if (state == PlaybackState.Paused) {
						startStatusBlink();
						status = CacheStatus.PAUSED;
						setStatusText(status);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						String fileUri = getCurrentFileUri();
						status = resolveCacheStatus(fileUri, CacheStatus.STOPPED);
						setStatusText(status);
					} else if (state == PlaybackState.Preparing) {
						stopStatusBlink();
						boolean isDownloaded = false;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable()) {
								if (audioCacheService != null) {
									isDownloaded = audioCacheService.isInCache(audioItem.uri);
								}
								if (!isDownloaded) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only a Playing state refreshes the go-to item, since only then can the
					// playing index have moved.
					if (state == PlaybackState.Playing) {
						updateGoToCurrentItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			} else if ("com.garlenix.abdurrahmanalussi.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILE");
				// Positions for other files are ignored; for this file the bar and time are
				// updated and the position saved as cached progress.
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatPosition(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, seekPosition);
					}
				}
			} else if ("com.garlenix.abdurrahmanalussi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garlenix.abdurrahmanalussi.broadcast.TRACK_CHANGED".equals(action)) {
				// Reloads only when the index differs, so a repeat of the same index does not
				// redraw the page.
				int newTrackIndex = intent.getIntExtra("com.garlenix.abdurrahmanalussi.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.garlenix.abdurrahmanalussi.broadcast.ERROR".equals(action)) {
				// Error is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Start the blinking effect used during pause state.
	 */
	private void startStatusBlink() {
		// The running flag keeps the task from being posted twice; the first toggle comes after
		// one interval.
		if (statusBlinker != null) {
			ProgressBlinker blinker = statusBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Stop the blinking effect and show the current time again.
	 */
	private void stopStatusBlink() {
		// Removes pending toggles and forces the time text visible, since a blink may have left it
		// hidden.
		if (statusBlinker != null && currentTimeText != null) {
			ProgressBlinker blinker = statusBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receiver for FileDownloader broadcasts
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from FileDownloaderService and take appropriate action
		 *
		 * @param context The receiver's Context
		 * @param intent The received Broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Progress applies only to the current file; with a known total the text shows both
			// sizes and the bar stays visible while progress is below the maximum, e.g. equal
			// values hide it.
			if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						String progressMessage = FormatUtils.formatProgressText(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMessage);
						// Both byte counts go through the same scaling helper before being used as
						// int progress and maximum.
						int progress = FormatUtils.scaleBytes(progressBytes);
						int max = FormatUtils.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							int visibility = View.GONE;
							if (progress < max) {
								visibility = View.VISIBLE;
							}
							downloadProgress.setVisibility(visibility);
						}
					} else {
						// With an unknown total (0 or less) only the downloaded size is shown and
						// the bar is left unchanged.
						String progressMessage = FormatUtils.formatBytesText(context,
								progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMessage);
					}
					updateCacheMenuItems();
				}
			} else if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation of the current file shows CANCELLED, hides the bar and refreshes
				// the cache menu items.
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE");
					// A non-empty service message is shown through the error_message format;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						String downloadError = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(downloadError);
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	// AudioCacheServiceReceiver
	/**
	 * Receiver for messages from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive broadcasts from AudioCacheService and take appropriate action.
		 *
		 * @param context The receiver Context
		 * @param intent The received Broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Only loads of the two cache files this activity selects trigger a menu refresh.
			if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast21908_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateCacheMenuItems();
				}

			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Downloaded and already-cached are handled alike: the bar is hidden and
				// DOWNLOADED is shown and stored.
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (fromUri != null && audioCacheService != null && playlist != null) {
						// -1 marks an unbound player; then only the status is stored and the saved
						// position is left as it was.
						int position = -1;
						if (audioService != null) {
							position = audioService.getPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressAndStatus(fromUri, position,
									CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentFileUri())) {
					// The deleted message is temporary; after 4500 ms the status is recomputed
					// from the player or the cache and the menu refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Fields are read when the task runs, so it uses whichever
								// services are bound at that moment, or neither.
								CacheStatus status = CacheStatus.NONE;
								// Set play/pause status properly after this delay
								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheStatus.PLAYING;
										setStatusText(status);
									} else if (audioService.isPaused()) {
										status = CacheStatus.PAUSED;
										setStatusText(status);
									} else if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentFileUri());
										setStatusText(status);
									}
								} else {
									if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentFileUri());
										setStatusText(status);
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast21908_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache ERROR and STATUS_CHANGE broadcasts name the file in the FILE extra, not
				// FROM_URI as the other cache broadcasts do.
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String downloadError = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(downloadError);
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String statusString = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.STATUS");
					if (statusString != null) {
						// valueOf throws for a name that is not a CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(statusString);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * One static checker shared by all instances and used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
}
