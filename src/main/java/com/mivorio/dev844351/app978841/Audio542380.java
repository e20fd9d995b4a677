/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, and drives playback by binding to AudioService and sending
 * it intent actions. The playlist is built straight from resource arrays, or, when its tracks are
 * expandable, loaded, expanded and saved by Audio542380_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver turns into a new `playlist` that is then handed to
 * the service. onStart binds the service and registers the three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the `audioService`, `cacheService` and `playlist`
 * fields are shared state that every handler null-checks. Long-pressing a track offers track info
 * (a progress dialog whose fetch starts in onPrepareDialog), sharing, and setting the track as a
 * system sound through a write-settings then storage permission chain.
 */
package com.mivorio.dev844351.app978841;

import android.Manifest;
import android.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on this screen arrives at one of
 * onClick, onItemClick or onCreateContextMenu/onContextItemSelected.
 */
public class Audio542380 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
	private static boolean sDefaultFlag=true;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached under the "material" key.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper=
			new MivorioActivity.NavigationHelper();
	
	/**
	 * Set only by onToolbarSwatchReady when the main swatch colour is not -1, and then painted as
	 * the background of the music controls layout.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle; saved in instance state and compared with the no_track
	 * string to decide whether updateControls and the Stopped broadcast may overwrite the title.
	 */
	private String statusText;

	/**
	 * -1 until onCreate fills it from AppInfo; it only feeds the share text used when no track
	 * text can be built.
	 */
	int appNameResId=-1;
	/**
	 * Null until playbackConnection connects; onDestroy clears it, but onServiceDisconnected
	 * leaves it set, so a non-null value does not prove the binding is live.
	 */
	private AudioService audioService;
	/**
	 * The playlist this screen shows and edits; it may be swapped for the service's copy on
	 * connect or for the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;	
	private TextView titleView;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Both colours start with the same value and are replaced by applyToolbarColors in onCreate;
	 * the inactive colour tints the shuffle and repeat indicators while their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * Cancelled and cleared in onStop so no background pass reads the activity after it is
	 * stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * `serviceBinding` is set when bindService is called and `serviceBound` when the connection
	 * arrives; onStart checks both so a second bind is not requested while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService; 
	
	private AudioCacheApi pendingRequest;
	/**
	 * A pending system-sound request: code 1 is ringtone, 2 notification and 3 alarm, with the
	 * track index beside it; -1 in either means nothing is pending, which onActivityResult checks
	 * before resuming.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Switches for the context and options menu entries; the checks in both menus and in
	 * onContextItemSelected read them, but nothing shown changes them from true.
	 */
	private boolean ringtoneMenuEnabled = true; 
	private boolean notificationMenuEnabled = true; 
	private boolean alarmMenuEnabled = true; 
	private boolean shareContextEnabled = true; 
	private boolean shareMenuEnabled = true;

	private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast is reused by showToast so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * track-info callbacks run on the main thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; refreshPlaylistView
	 * or onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	private boolean autoPlayPending;
	
	private View trackInfoView;

	/**
	 * Track-info dialog contents; all are written to and read back from the instance state so the
	 * dialog can be rebuilt after a configuration change.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable, and a restored non-null value
	 * marks that the progress dialog was up.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri that isNewHtml compares against; a live stream whose uri equals it gets an empty info
	 * dialog instead of a new metadata fetch.
	 */
	volatile String lastBadHtml;
	
	private boolean playlistExpandable;
	private boolean retainingInstance;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DLG_ALERT = 2;
	static final int DLG_PROGRESS = 3;	
	
	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays the expansion once the item is found.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh menu entry stays in the menu; it is set for expandable playlists and
	 * survives recreation through the instance state.
	 */
	private boolean needRefresh;

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio542380_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(
				R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * The order matters: views and listeners are wired first, saved state is restored next, and
	 * only then is the playlist source chosen, because the loading branch depends on the restored
	 * `trackInfoShowing` and `playlistExpandable` values.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
		boolean showTrackInfo;
		setToolbarTitle(R.string.Audio542380_activity_title);
		
		// The controls are inflated from a ViewStub; if the stub is missing the lookups below
		// return null and every listener assignment is skipped rather than failing.
		ViewStub viewStubControls =
				findViewById(R.id.music_controls);
		if(viewStubControls != null) {
			viewStubControls.setLayoutResource(R.layout.music_controls);
			// With `View.NO_ID` the inflated controls keep their own ids from the controls layout
			// rather than taking the stub's id.
			viewStubControls.setInflatedId(View.NO_ID); 
			View subView = viewStubControls.inflate();
			if(subView == null) {
				viewStubControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because setPlayButtonsVisible toggles them often;
		// the other buttons only need their click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton view = findViewById(R.id.prev);
		if(view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.next);
		if(view != null) {
			view.setOnClickListener(this);
		}
		
		view = findViewById(R.id.indicator_shuffle);
		if(view != null) {
			view.setOnClickListener(this);
		}
		
		view = findViewById(R.id.indicator_repeat);
		if(view != null) {
			view.setOnClickListener(this);
		}
		
		// `recyclerView` is not null-checked here, so the audio_main layout has to contain the
		// recycler id for the activity to start.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// An `appNameResId` of -1 means unset. It is later passed to `AppInfo.getAppName` when
		// building the share text fallback.
		if(appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}		
		// A restored `pendingItem` forces `showTrackInfo` true even when the dialog flag was
		// false, which stops the playlist load below from using a max age.
		if(savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing=showTrackInfo;
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}  
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			// Setting the title through setTrackTitle also puts `statusText` back, which
			// updateControls later compares with the no_track string.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if(intent != null) {
			// -1 when the extra is absent, which leaves autoplay off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
		}
		
		// Autoplay from a loaded playlist starts disarmed; nothing shown sets it true, so only
		// `autoPlayTrack` triggers autoplay here.
		autoPlayPending = false;
		
		// Use playlist manager to manage our playlist
		if (Audio542380_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio542380_track_types,
							R.array.Audio542380_track_files
			);
			
			// The max age passed to loadPlaylist is 1000 × 60 × 60 × 24 = 86,400,000 ms (one day)
			// on a plain start, and 0 when the track info dialog is or was showing.
			if (playlistExpandable) {
				// This playlist has expandable tracks, so the refresh action is needed
				needRefresh = true;
				// Attempt to load the playlist if it's saved
				loadPlaylist(!trackInfoShowing && !showTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
			} else {
				// Build a playlist with automatic playlist attributes and update the view
				Playlist.PlaylistBuilder playlistBuilder
						= new Playlist.PlaylistBuilder(this);
				// Same title and id that expandPlaylist uses, so playlists built in either place
				// compare as the same list.
				playlistBuilder.title = "Audio542380/playlist_3";
				// The four resource arrays are parallel, index by index: file, title, description
				// and type of each track.
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(
						this,
						R.array.Audio542380_track_files,
						R.array.Audio542380_track_titles,
						R.array.Audio542380_track_descriptions,
						R.array.Audio542380_track_types
				);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Order and repeat mode come from the saved preferences first, so the built
				// playlist reopens with the user's last choices.
				tracksBuilder.order = this.getPlaylistMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				// The activity's class name is the playlist id, the same one expandPlaylist uses.
				tracksBuilder.id = this.getClass().getName();
				// Store the playlist
				playlist = tracksBuilder.build();
				// Refresh the view
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes the flag; after recreation the restored
			// `playlistExpandable` and `needRefresh` values are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio542380_track_types,
								R.array.Audio542380_track_files
				);
			}
			
			if (Audio542380_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Rotation at creation is stored in `lastRotation`.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take the active colour from the toolbar theme rather than
		// from a palette swatch.
		applyToolbarColors(-1);
   }
	
	/**
	 * Works out `activeColor` (theme primary text colour for -1, else the swatch) and derives
	 * `inactiveColor` from it, then tints the controls; play, pause, prev, next and time texts get
	 * the active colour, shuffle and repeat the inactive one. If the theme attribute is missing,
	 * the active colour keeps its earlier value and the inactive colour equals it.
	 */
	private void applyToolbarColors(int swatch) {
		if(swatch == -1) {
			int identifier = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(identifier != 0) {
				Context themedContext =
						ThemeUtils.createThemedContext(this,identifier);
				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		} else {
			activeColor = swatch;
		}
    	
		inactiveColor = activeColor;
		int identifier = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(identifier != 0) {
			Context themedContext =
					ThemeUtils.createThemedContext(this,identifier);
			inactiveColor =
					ThemeUtils.getInactiveColor(themedContext,activeColor);
		}
				
		ImageView imageView = this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		imageView = this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageView = this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		
		imageView = this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		
		imageView = this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		
		imageView = this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		
		textView = this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}
	}		
	
	/**
	 * Called once the toolbar palette is known; a main colour of -1 leaves the controls background
	 * alone, while the toolbar colour is always passed on to recolour the buttons.
	 */
	@Override
	protected void onToolbarSwatchReady(int mainColor,int toolbarColor)
	{
		if(mainColor != -1) {
			swatchColor = mainColor;
			LinearLayout linearLayout = this.findViewById(R.id.music_controls);
			if(linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		} 
		applyToolbarColors(toolbarColor);
	}
	
	/**
	 * Builds "audio_event" from the activity type; callers discard the returned name.
	 */
	private static String getAnalyticsEventName() {
		StringBuilder builder = new StringBuilder();
		builder.append("Audio".toLowerCase());
		builder.append("_event");
		return(builder.toString());
	}
    
    /**
     * onStop nulls each receiver and clears both binding flags, so every onStart after an onStop
     * binds and registers again, and a repeated onStart without onStop does neither twice.
     */
    @Override
    public void onStart() {
        super.onStart();
		
        // Re-read on every start so a change made in the podcast settings is seen on return.
        playbackType = PodcastPreferences.getPlaybackType(this);
        
        // Local streaming audio service
        if (!serviceBound && !serviceBinding) {
        	// Marked before bindService so onStop can unbind even if the connection never arrives.
        	serviceBinding = true;
            Intent audioIntent=new Intent(
            		"com.mivorio.dev844351.app978841.audio.action.START",null,this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE",0);
            bindService(
            		audioIntent,
            		playbackConnection,
            		Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the audio service
        if (audioReceiver == null) {
	        // One receiver takes all five service broadcasts and tells them apart by action string
	        // in AudioServiceReceiver.onReceive.
	        IntentFilter filter = new IntentFilter(
	        		"com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED");
	        filter.addAction(
	        		"com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction(
	        		"com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED");
	        filter.addAction(
	        		"com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED");
	        filter.addAction(
	        		"com.mivorio.dev844351.app978841.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if(audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver,filter);
	        }
        }
        
        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        		"com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET");
	        filter.addAction(
	        		"com.mivorio.dev844351.app978841.SetRingtoneService.ERROR"
	        );
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }
        
        // Playlist manager results arrive only while the activity is started, since onStop
        // unregisters this receiver.
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter(
					"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
	        filter.addAction(
					"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	        );
	        filter.addAction(
					"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_SAVED"
	        );
	        filter.addAction(
					"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	        );
	        filter.addAction(
					"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.ERROR"
	        );
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver,filter);
	        }
        }
        
        // With the service usually not yet connected, this first call shows the idle state;
        // onServiceConnected calls updateControls again.
        this.updateControls();
    }
    
    /**
     * Only expandable playlists react here: an EXPANDED status asks the manager to expand again, a
     * SAVED status reloads the file with a one-day (86,400,000 ms) max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
	    super.onRestart();
	    if (this.playlistExpandable) {
			AdHelper.refresh();
			// See what's going on with this playlist
			PlaylistStatus status = Audio542380_PlaylistManager.getStatus(this);
			// And auto-expand or auto-load as required
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load saved playlist
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
   	public void onBackPressed() {
           super.onBackPressed();
   	}
       
    @Override
    public void onPause() {
        super.onPause();
		
        // The first fully visible row is written to preferences here so restoreListPosition can
        // scroll back to it later.
        saveListState();
		
		retainingInstance = false;
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}	

    /**
     * The order is playlist save, background task cancel, unbind, receiver removal; the save is
     * skipped while the manager is loading or expanding so it does not overwrite work in progress.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if (this.playlistExpandable && Audio542380_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Playlist manager isn't busy, so save the playlist
			savePlaylist();
    	}
    	
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	// Unbinding happens only after a bind was asked for, connected or not. An unbind without a
    	// bind would throw `IllegalArgumentException`.
    	if(serviceBound || serviceBinding) {
			unbindService(playbackConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	
    	if (audioReceiver != null) {
	        broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
    	}
    	
    	if (ringtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
    	
    	// Clearing these forces fresh lookups; with `titleView` null, the next updateControls also
    	// rewrites the title from the service.
    	titleView = null;
    	seekBar = null;
    	
    	hideRefreshAction();
    }	
        		
    /**
     * A running track-info task is cancelled so its listener does not post dialogs to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
		
		pendingItem = null;
    	this.audioService = null;
    	
    	super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog shows;
     * otherwise the last stored `trackInfoScrollY` is not saved under its key and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    	if (trackInfoShowing && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Background pass that reconciles each playlist item's cache entry with the file on disk and
     * with what the player is doing, and returns whether any entry changed; onPostExecute then
     * refreshes the list. Everything is read through `activity`, which must refer to the running
     * activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio542380 activity;

    	@Override
    	protected final void onPostExecute(Object result)
    	{
    		// Skipped when cancelled, when nothing changed, or when the activity has no list.
    		Boolean isDirty = (Boolean)result;
    		if(!this.isCancelled() && isDirty && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if(adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}

    	@Override
    	protected final Object doInBackground(Object[] params) 
    	{
			Playlist playlist = activity.playlist;
    		boolean isDirty = false;
    		if (playlist != null && activity.cacheService != null) {
    			// `downloadEnabled` decides whether cached files count as present;
    			// `downloadsAllowed` decides whether queued items may start downloading now.
    			boolean downloadEnabled = NetworkState.canUseCachedFiles(); 
    			boolean downloadsAllowed = NetworkState.canDownload();
	    		if (activity.audioService != null) {
	    			// We're using the player and cache services
		    		boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		    		// When another playlist is playing, `playing` is AudioItem.empty(), so `same`
		    		// is computed against a placeholder item and the block further down that marks
		    		// the playing item is skipped because `isPlaying` is false.
		    		AudioItem playing = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		
					int count = activity.playlist.size();
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean same = audioItem.isSameItem(playing);
							// Items with no cache entry skip the reconciliation and can still be
							// marked below if they are the playing item.
							if(activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(itemUri);							
								// Example: an entry flagged available whose file is gone, or any
								// flagged entry while `downloadEnabled` is false, is unflagged and
								// the list marked dirty; a DOWNLOADED but unflagged entry is
								// flagged when its file exists and reset to NONE otherwise.
								if(cacheItem.available) {
									// Item was set to be downloaded, but may or may not be downloaded.
									if(!(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(itemUri,false);
										isDirty = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item was not queued for download, but has already been downloaded
									if(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri,true);
									} else {
										activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.NONE);
									}
									isDirty = true;
								} 
								
								// `cacheItem.state` is read after the calls above may have changed
								// the service's entry. Whether it reflects those changes depends
								// on `getItem` returning a live object.
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream.
								if(downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& audioItem.type.isLiveStream() == false) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !same)) {
									// This item is no longer playing, so set its state to STOPPED
									activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.STOPPED);
									isDirty = true;
								}
							}
							
							// The service's current item gets STREAMING or PLAYING while it plays
							// and PAUSED while paused.
							if(isPlaying && same) {
								// This item is playing, set its state to PLAYING, STREAMING or PAUSED
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.PLAYING);
									}
								} else {
									// Neither playing nor paused: the entry is left as is and the
									// dirty flag is not raised for it.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.PAUSED);
								}
								isDirty = true;
							}
						}
					}
    			} else {
    				// We're only using the cache service
    				int count = activity.playlist.size();
					// Same reconciliation as above without the playback states, used when the
					// audio service is not connected.
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if(activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(itemUri);							
								// A flagged entry whose file is present is left untouched; any
								// other flagged entry is unflagged.
								if(cacheItem.available) {
									// Item was set to be downloaded, but may or may not be downloaded.
									if(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemUri,false);
								} else {
									// Entries that are neither flagged nor DOWNLOADED need no
									// change and do not mark the list dirty.
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(downloadEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemUri,true);
									} else {
										activity.cacheService.setItemStatus(itemUri,CacheItem.CacheState.NONE);
									}
								}
								isDirty = true;
							}
						}
					}
    			}
    		} else if (activity.playlist != null) {
    			AudioCacheService service = activity.cacheService;
    		}
    		
    		return(Boolean.valueOf(isDirty));
    	}
    	
    	@Override
    	protected final void onCancelled() {
    		
    	}
    }

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays: the empty builder carries
	 * only the title, source, order, repeat mode and id, it is handed over as the manager's
	 * current playlist, and the intent names the four arrays and the save file. The answer comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast handled in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent expandedPlaylistIntent =
				new Intent(
						"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.EXPAND",
						null,
						this.getApplicationContext(),
						Audio542380_PlaylistManager.class
		);

		// Build a playlist with the automatic attributes for the manager to expand
		Playlist.PlaylistBuilder builder
				= new Playlist.PlaylistBuilder(this);
		builder.title = "Audio542380/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = this.getPlaylistMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		// Set before startService, because the manager reads the current playlist when it handles
		// the EXPAND intent.
		Audio542380_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set up intent with attributes
		expandedPlaylistIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542380_track_files
		);
		expandedPlaylistIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542380_track_titles
		);
		expandedPlaylistIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542380_track_descriptions
		);
		expandedPlaylistIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542380_track_types
		);
		expandedPlaylistIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME",
				"Audio542380_playlist.json"
		);
		// The expanded playlist is written to the same JSON file loadPlaylist reads, so the next
		// start can load it instead of expanding again.
		expandedPlaylistIntent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Send the intent to the manager
		this.startService(expandedPlaylistIntent);

		// Starts the refresh progress, or defers it via `progressWhenReady` when the menu item
		// does not exist yet.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it later, restores the scroll
	 * position, and then handles autoplay. Autoplay needs both a playlist and a connected service;
	 * without the service, `autoPlayTrack` stays set and onServiceConnected plays it instead.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			// Return if we don't have the UI ready yet
			return;
		}
		// Create adapter if we don't have it for the first playlist view
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this,	this,
					// Playlist to display in the adapter
					playlist,
					// Layout to use for this activity
					R.layout.audio_list_row_audio542380
			));
		} else {
			// Update adapter if we're refreshing the view
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore position of playlist
		this.restoreListPosition();

		// See if we have an auto play
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist. Example: `autoPlayTrack` is 2 and the service is paused on this same
			// playlist, so nothing plays but the request is still reset to -1.
			if(autoPlayTrack >= 0) {
				// Autoplay was specified when the activity was created
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						||
						(audioService.isPaused() && !samePlaylist)) {
					this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				// Autoplay was specified when the playlist was loaded
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						||
						(audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
			} else {
				// No autoplay required
				return;
			}
			// Reached after either autoplay branch, so a pending autoplay is used at most once.
			this.autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes come from rows without a valid position and are ignored.
		if (trackIndex < 0) {
			// If user clicked on a track that's not in range, bail
			return;
		}

		this.playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index on the local playlist, hands the playlist to the service and sends a
	 * play intent naming the track index. If the service is not bound yet, it binds with the same
	 * intent and leaves the control refresh to onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter rather than the playlist, so nothing plays before
		// refreshPlaylistView has set an adapter.
		AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (currentItem != null && audioService != null) {
			// Start the service playing the chosen track
			audioService.setPlaylist(this.playlist);
			// `startPosition` and autostart are reset on every explicit user play.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			// Identify the exact track for the service to play
			playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so updateControls rewrites the title from the service's now-playing text.
			titleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(
						playIntent,
						playbackConnection,
						Context.BIND_AUTO_CREATE
				);
				return;
			}
			updateControls();
		}
	}

	/**
	 * A named private preferences file for repeat and shuffle modes, separate from getPreferences,
	 * which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return(getSharedPreferences("com.mivorio.dev844351.app978841" + ".AudioActivity",Context.MODE_PRIVATE));
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
	 * icon and the preferences. The menu passes a null message so no toast appears, while the
	 * repeat button passes one.
	 */
	private void applyRepeatMode(
		Playlist.RepeatMode mode,
		String toast) {
		// Update service if it's available
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Update playlist if it's available
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the UI
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				// Stored as the enum name; getSavedRepeatMode parses it back with valueOf.
				prefsEditor.putString("REPEAT_MODE",mode.name());
				prefsEditor.commit();
			}
		}
		
		if(toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}

	/**
	 * Sets the order on both the local and the service playlist and persists it. Choosing SHUFFLE
	 * shuffles the local copy and reshuffles the service copy only when hasSameOrder reports a
	 * different order from the local one, or when there is no local playlist; choosing SEQUENTIAL
	 * only changes the order field, with no reordering call here.
	 */
	private void applyPlaylistMode(
		Playlist.PlaylistOrder order,
		String toast) {
		
		if(playlist != null) {
			playlist.order = order;
			
			switch(order) {
				case SHUFFLE:
					playlist.shuffle();
					break;
				default:
					break;
			}			
		}
		
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if(servicePlaylist != null) {
			servicePlaylist.order = order;			
			switch(order) {
				case SHUFFLE:
					boolean isDirty =
							playlist != null
							?
							!servicePlaylist.hasSameOrder(playlist)
							:
							true;
					if(isDirty) {
						servicePlaylist.shuffle();
					}
					break;
				default:
					break;
			}			
		}
		
		// Update the UI
		updateShuffleIcon(order);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",order.name());
				prefsEditor.commit();
			}
		}
		
		if(toast != null && toast.length() > 0) {
			this.showToast(toast);
		}
	}
	
	/**
	 * The saved preference wins; since getSavedRepeatMode returns OFF when nothing is stored and
	 * the preferences exist, the playlist and service fallbacks are reached only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode =
				this.getSavedRepeatMode();
		if(repeatMode == null) {
			if (playlist != null) {
				// Tracks are loaded and playlist is available
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					// We have no tracks loaded but service is available
					repeatMode = audioService.getRepeatMode();
				} else {
					// We have nothing available, get default
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return(repeatMode);
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder playlistOrder = 
				this.getSavedPlaylistMode();
		if(playlistOrder == null)
		{
			if(playlist != null) {
				// Tracks are loaded and playlist is available
				playlistOrder = playlist.order;
			} else {
				if(audioService != null) {
				// We have no tracks loaded but service is available
					playlistOrder = audioService.getPlaylistOrder();
				} else {
				// We have nothing available, get default
					playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL; 
				}
			}
		}
		return(playlistOrder);
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		
		SharedPreferences prefs = getPrefs();
		return(
			prefs != null
			?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()))
			:
			null
		);
	}
	
	private Playlist.PlaylistOrder getSavedPlaylistMode() {
		
		SharedPreferences prefs = getPrefs();
		return(
			prefs != null
			?
			Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.PlaylistOrder.SEQUENTIAL.name()))
			:
			null
		);
		
	}

	/**
	 * Scrolls to the saved first-visible row, or row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}		
	}
	
	
	/**
	 * NO_POSITION (no row fully visible, for example an empty list) is saved as 0; the playlist's
	 * player state and current index are stored alongside when a playlist exists.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					
					if(playlist != null) {
						prefsEditor.putString("playerState",playlist.playerState.name());
						prefsEditor.putInt("currentTrack",playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * The share entry is pinned to the toolbar, and the refresh entry is kept only for expandable
	 * playlists; a refresh progress requested before the menu existed is replayed here once
	 * `refreshMenuItem` is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu,menu);

	    if (this.shareMenuEnabled) {
			MenuItem shareToItem = menu.findItem(R.id.share);
			if (shareToItem != null) {
				shareToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareToItem != null) {
					shareToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareToItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the menu if it's not enabled
			menu.removeItem(R.id.share);
		}
			
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries to match the current modes; any order other than SEQUENTIAL ticks
	 * shuffle on, and any repeat mode other than ONE_TRACK or ALL_TRACKS ticks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
	    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	    if(shuffleItem != null) {
	    	SubMenu shuffleMenu = shuffleItem.getSubMenu();
	    	if(shuffleMenu != null) {
	    		Playlist.PlaylistOrder playlistOrder = this.getPlaylistMode();
	    		int id =
	    				playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL
	    				? 
	    				R.id.shuffle_mode_off
	    				:
	    				R.id.shuffle_mode_on;
	    		MenuItem item = shuffleMenu.findItem(id);
	    		if(item != null) {
	    			item.setChecked(true);
	    		}
	    	}
	    }
	    
	    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	    if(repeatItem != null) {
	    	SubMenu repeatMenu = repeatItem.getSubMenu();
	    	if(repeatMenu != null) {
	    		Playlist.RepeatMode repeatMode = this.getRepeatMode();
	    		int id = R.id.repeat_mode_off;
	    		switch(repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
	    		}
	    		
	    		MenuItem item = repeatMenu.findItem(id);
	    		if(item != null) {
	    			item.setChecked(true);
	    		}
	    	}
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled entries and falls back to the superclass otherwise; the shuffle
	 * entries leave `result` false, so the superclass also receives them after the mode is
	 * applied.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
    			Toast.makeText(
    					this,
    					R.string.no_current_track,
    					Toast.LENGTH_LONG
    			).show();
    			result = true;
                break;
            // The list position is saved first so it can be restored when the expanded playlist
            // replaces the adapter's data.
            case R.id.refresh:	
				// Store the current list position, because we're about to invalidate the adapter
				saveListState();
				// Refresh the playlist
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
            case R.id.share:
            	// Share text prefers the service's current track; without one it formats the
            	// playlist's current item, and with neither it names the app.
            	String message = "";
            	
            	// Get the currently playing media info
        		if(audioService != null
        				&&
        				audioService.hasCurrentTrack()) {
    		    		String trackTitle =
    		    				audioService.getNowPlayingText();
    		    		
    		    		// The now-playing text is used unless it is empty or equals the no_track
    		    		// placeholder.
    		    		if(trackTitle != null
    		    				&&
    		    				trackTitle.length()>0
    		    				&&
    		    				!trackTitle.equals(getString(R.string.no_track))) {
                    message =
                    		getString(R.string.listening_to,trackTitle);
    		    		}
    		    		
        				AudioItem audioItem = audioService.getCurrentItem();
        				// Example: now-playing text "Song" and a remote item with uri "u" give the
        				// listening_to text for "Song", then a space, then "u".
        				if(audioItem != null && audioItem.isRemote()) {
                    	if(message.length() > 0) {
                    		message+= " ";
                    	}
        				message += audioItem.uri;
        			}
    			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
    				// Get the current track from the playlist, and format it
    				message =
    					buildNowPlayingText(playlist.getCurrentItem());
    			}
        		
        		// Fallback when neither source gave any text.
        		if(message.length() == 0) {
        			message =
        					getString(R.string.listening_to,
        							AppInfo.getAppName(this,appNameResId));
        		}
        		
				// Use intent to share text
        		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        		sendIntent.setType("text/plain");
        		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        		startActivity(sendIntent);
        		result = true;
                break;
            case R.id.stop:
    			if(audioService != null) {
    				startService(
        					new Intent(
        						audioService.getStopAction(),
        						null,
        						this,
        						audioService.getClass()
    					)
    				);
    			}
    			result = true;
    			break;
            case R.id.shuffle_mode_on:
            	this.applyPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,null);
            	break;
            case R.id.shuffle_mode_off:
            	this.applyPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,null);
            	break;
            case R.id.repeat_mode_all:
            	// Repeat entries work only with a playlist; otherwise `result` stays false and the
            	// superclass handles the item.
            	if(playlist != null) {
		    			this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
		    			result = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if(playlist != null) {
		    			this.applyRepeatMode(Playlist.RepeatMode.OFF,null);
		    			result = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if(playlist != null) {
		    			this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
		    			result = true;
            	}
            	break;
            default:
            	break;
        }
        
	    return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service's playlist is the same list as the one shown; most broadcast and
	 * control handling checks this before touching the UI.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return(
				audioService != null
				&&
				playlist != null
				&&
				playlist.isSameAs(audioService.getPlaylist())
		);
	}
		
	/**
	 * Each entry carries its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info) and the track position in the item id; onContextItemSelected reads both back.
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu,int position)
    { 		
		// Positions outside the playlist get no menu at all.
		if((playlist == null) || (!playlist.isValidIndex(position))) return;
		
		AudioItem item = playlist.getItem(position);
    	if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}

		// Ringtone is offered only where isPhoneDevice reports telephony.
		if (this.ringtoneMenuEnabled && isPhoneDevice() == true) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareContextEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }
	
	/**
	 * The item id is the track index; -1 goes straight to the superclass. The group id selects the
	 * action, and handled groups return true even when a guard blocks the work.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();        
    	if (track == -1) {
    		return(super.onContextItemSelected(item));
    	}	
		
    	switch (item.getGroupId()) {
			// Set ringtone
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1,track);
					} else {
						requestWriteSettings(1,track);
					}
				}
				return(true);
			// Set notification sound
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2,track);
					} else {
						requestWriteSettings(2,track);
					}
				}
				return(true);
			// Set alarm sound
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3,track);
					} else {
						requestWriteSettings(3,track);
					}
				}
				return(true);
			// Share
			case 4:
				// Builds the same text as the options share for the chosen track, falling back to
				// the app name when the text is empty.
				if (this.shareContextEnabled) {
					Intent intent = null;
					if (this.playlist == null) {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					} else {
						// Get the track we want to share
						AudioItem audioItem =
								playlist.getItem(track);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
			            	if(message.length() == 0) {
			        			message =
			        					getString(R.string.listening_to,
												AppInfo.getAppName(this,appNameResId));
			        		}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					}
					// Start the share/send intent if we have one to send
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return(true);
			// Track info
			case 6:
				if(this.playlist != null) {
					AudioItem currentItem =
							playlist.getItem(track);
					if (currentItem != null) {
						pendingItem = currentItem;
						showDialog(DLG_PROGRESS);
					}
				}
				return(true);
			// Downloads the track and plays it afterwards: a PLAY intent naming the track,
			// playlist id and manager prefix is wrapped in a PendingIntent that the cache service
			// fires when the download is done.
			case 11:
				if(this.playlist != null) {
					AudioItem currentItem =
							playlist.getItem(track);
		            if(currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false) {
	    				// A fresh request code per PendingIntent, because intents differing only
	    				// in extras would otherwise match an existing PendingIntent.
	    				int requestCode =
	    						IdGenerator.next();
	    				Playlist currentPlaylist = this.playlist;
	    				String itemTitle = currentItem.title;
	    				Intent playIntent = new Intent(
	    						"com.mivorio.dev844351.app978841.audio.action.PLAY",
	    						null,
	    						this,
	    						AudioService.class
	    				);
            				
                    playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX",track);
            			playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE",0);
	        			
        				if(currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_ID",currentPlaylist.id);
        				}
                    
            			playIntent.putExtra(
            					"com.mivorio.dev844351.app978841.extra.PLAYLIST_MANAGER_PREFIX",
            					Audio542380_PlaylistManager.getActionPrefix()
                );
            			
        				if(itemTitle != null && itemTitle.isEmpty() == false) {
        	                playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TITLE",itemTitle);
        				}
        	         
        				// Let the service load its own playlist if this activity is re-created
                    Intent loadPlaylistIntent =
                        Audio542380_PlaylistManager.createLoadIntent(this, "Audio542380_playlist.json");
                    playIntent.putExtra(
                        "com.mivorio.dev844351.app978841.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)
                    );

	    				PendingIntent autoPlayIntent = PendingIntent.getService(
	    						this,
	    						requestCode,
	    						playIntent,
	    						0
	    				);

	    				if (autoPlayIntent != null) {
	    					// With the cache service bound, the download is queued directly;
	    					// otherwise the same request goes through a DOWNLOAD intent to
	    					// AudioCacheService.
	    					if (cacheService != null) {
	    						cacheService.enqueueDownload(
	    								currentItem.uri,
	                            false,
	    								true,
	    								autoPlayIntent
	    						);
	    					} else {
	    						Intent intent =
	    								new Intent(
	    										"com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD",
	    										null,
	    										this.getApplicationContext(),
	    										AudioCacheService.class
	    										);
	    						intent.putExtra(
	    								"com.mivorio.dev844351.app978841.extra.FROM_URI",
	    								currentItem.uri
	    						);
	    						intent.putExtra(
	    								"com.mivorio.dev844351.app978841.extra.AUTOPLAY",
	    								true
	    						);
	    						intent.putExtra(
	    								"com.mivorio.dev844351.app978841.extra.AUTOPLAY_INTENT",
	    								autoPlayIntent
	    						);
	    						startService(intent);
	    					}				    					
	    					
	    					getAnalyticsEventName();
	    					getActivityTitleForAnalytics();
	    				} else {
	    					Toast.makeText(
	    							this,
	    							R.string.error_unable_to_start_audio_service,
	    							Toast.LENGTH_LONG
	    					).show();
	    				}
		            }
				}
					
				return(true);
			// Plain download with no autoplay, by the same two routes as group 11.
			case 12:
				if(this.playlist != null) {
					AudioItem currentItem =
							playlist.getItem(track);
		            if(currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false) {
    					if (cacheService != null) {
	    					cacheService.downloadFile(
	    							currentItem.uri
	    					);
    					} else {
    						Intent intent =
    								new Intent(
    										"com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD",
    										null,
    										this.getApplicationContext(),
    										AudioCacheService.class
    								);
    						intent.putExtra(
    								"com.mivorio.dev844351.app978841.extra.FROM_URI",
    								currentItem.uri
    						);
    						intent.putExtra(
    								"com.mivorio.dev844351.app978841.extra.AUTOPLAY",
    								false
    						);
    						startService(intent);
    					}				    					
		            }
				}
													
				return(true);
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if(this.playlist != null && cacheService != null) {
					AudioItem currentItem =
							playlist.getItem(track);
			        if (currentItem != null) {
			        	cacheService.cancelDownload(currentItem.uri);	
			        }
				}
														
				return(true);
			// Groups 14 and 15 both just play the chosen track.
			case 14:
				this.playTrack(track);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return(true);
			case 15:
				this.playTrack(track);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return(true);
			// Pause and stop act only when the chosen track is the service's current item of this
			// same playlist.
			case 16:
				if(this.audioService != null
						&&
						this.playlist != null
						&&
						this.playlist.isSameAs(audioService.getPlaylist())
						&&
						this.playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()
					));
				}
				
				return(true);
			case 17:
				if (this.audioService != null
						&&
						this.playlist != null
						&&
						this.playlist.isSameAs(audioService.getPlaylist())
						&&
						this.playlist.isCurrentIndex(track)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()
					));
				}

				return(true);
			// Restart: for the current track of this playlist the service seeks to 0; in both
			// cases the cached size of the item is reset to 0 when the cache service is bound, and
			// the list is redrawn if anything changed.
			case 18:
				if(this.audioService != null
						&&
						this.playlist != null) {
					boolean changed = false;
					if(this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(track), 0);
						}
						changed = true;
					} else if(cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(track), 0);
						changed = true;
					}
					
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				return(true);
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
	        	if(this.playlist != null) {
					AudioItem currentItem =
							playlist.getItem(track);
		            if (currentItem != null) {
						if (cacheService != null) {
			            	cacheService.deleteCachedFile(currentItem.uri);	
						} else {
			            	Intent intent =
			    					new Intent(
			    						"com.mivorio.dev844351.app978841.AudioCache.action.DELETE",
			    						null,
			    						this.getApplicationContext(),
			    						AudioCacheService.class);
			            	
					        intent.putExtra(
					        	"com.mivorio.dev844351.app978841.extra.FROM_URI",
					        	currentItem.uri
					        );
					        startService(intent);
						}
		            }
	        	}
			
				return(true);
			default:
				break;
		}	       	
				
    	return(super.onContextItemSelected(item));
    }

	/**
	 * Sets the system sound once the storage permission is granted, asking for it first if needed.
	 */
	private void checkStoragePermission(int requestCode, int index) {
		// The request is recorded first so onRequestPermissionsResult and the rationale dialog can
		// finish or clear it later.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE
		);

		if (writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			// If a rationale is due, the permission request is made from the dialog's OK button
			// using the stored request code; cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio542380.this.pendingRequestCode = -1;
										Audio542380.this.pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio542380.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio542380.this.pendingRequestCode
										);
										return;
									default:
										Audio542380.this.pendingRequestCode = -1;
										Audio542380.this.pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio542380.this.pendingRequestCode = -1;
								Audio542380.this.pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
			);
			return;
		}

		// Already have storage permissions
		switch (requestCode) {
			// Permission already held: the sound is set now and the pending request cleared.
			case 1:
				this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Show a permission request dialog
	 * @param message The message to display in the dialog
	 * @param listener The listener for the dialog buttons
	 * @param cancelListener The listener for cancelling the dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the `which` value it receives.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 match the three sound types and use the stored track index; any result
	 * clears the pending request, denied ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}
	
	/**
	 * Opens the system write-settings page for this package with request code 50; onActivityResult
	 * resumes the storage check if the permission was granted there.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio542380.this.pendingRequestCode = -1;
								Audio542380.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(
										Uri.parse("package:com.mivorio.dev844351.app978841")
								);
								Audio542380.this.startActivityForResult(
										writeSettingsIntent,
										50
								);
								return;
							default:
								Audio542380.this.pendingRequestCode = -1;
								Audio542380.this.pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio542380.this.pendingRequestCode = -1;
						Audio542380.this.pendingTrackIndex = -1;
					}
				}
		);
	}
	
	/**
	 * Before Android 6.0 the permission is granted at install, so the check returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return(result);
	}
	
	/**
	 * Called when a live stream's metadata fetch ends; the dialog work is posted to the
	 * main-thread handler. Example: item title "Radio" and song title "Song" give "Radio", two
	 * line separators, then "Song"; the listener figures become the shoutcast section.
	 */
	void onTrackInfoReady(final AudioItem item,final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;

      if (handler != null) {
   		handler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(DLG_PROGRESS);
						
						// Compares by reference with TrackMetadata.empty(), so only that exact
						// object counts as no metadata.
						if(metadata != null
								&&
								metadata != TrackMetadata.empty()) {
							final String separator = System.getProperty("line.separator");
	
							if(metadata.getSongTitle().length() > 0) {
		                        trackInfoTitle =
		                            item.title + separator + separator + metadata.getSongTitle();
							} else {
		                        trackInfoTitle =
		                            item.title;
							}
							
							// A stream status of 0 reads as offline, any other value as online.
							trackInfoShoutcast =
                                    getString(metadata.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline)
                                    + separator
                                    + getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)
                                    + separator
                                    + getString(R.string.metadata_peak_listeners,metadata.peakListeners)
                                    + separator
                                    + getString(R.string.metadata_max_listeners,metadata.maxListeners)
                                    + separator
                                    + getString(R.string.metadata_bitrate,metadata.bitrate);         							
	    	         		    
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// Live streams show no artist, album or year; the description comes from
						// the playlist item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
			         	trackInfoShowing=true;
						
						showDialog(DLG_ALERT);
						isNewHtml(item.uri);
					}
		});
   		
        }
	}

	/** The fetch is over, as in the page's own listeners: no task or pending item is left. */
	void clearTrackInfoFetch() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The info dialog's items are shown from the top, as the page's own paths set them. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The page's content ad, loaded while the track info shows. */
	void loadContentAd() {
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * False for a null uri or one equal to `lastBadHtml`, true otherwise. Example: with
	 * `lastBadHtml` null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean result = false;
		
		if(uri != null) {
			result = !uri.equals(lastBadHtml);
		}
			
		return(result);
	}
	
    /**
     * Managed dialogs are created once per id and refilled by onPrepareDialog on each showDialog;
     * removeDialog discards one so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch(id) {
		case DLG_ALERT:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
			break;
		case DLG_PROGRESS:
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			// Cancelling the progress dialog stops a running fetch and forgets the item; with
    			// no task running the dialog is only dismissed.
    			progressDialog.setOnCancelListener(
    					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
    			    		if (trackInfoTask != null) {
    			    			trackInfoTask.cancel(true);
    			    			trackInfoTask = null;
    			    			pendingItem = null;
    			    			
    			    			removeDialog(DLG_PROGRESS);
    			    		}
						}
    					}
    			);
    			break;
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
        
        return(dialog);
    }        	    	    	

    /**
     * For DLG_ALERT it fills the info view and hides every section whose text is empty; for
     * DLG_PROGRESS it starts the fetch for `pendingItem`. Since the managed progress dialog is
     * prepared again when it is shown again, the fetch starts again on each showing while
     * `pendingItem` is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
    		case DLG_ALERT:
    			if(this.trackInfoShowing && this.trackInfoView != null) {
							TextView titleText = this.trackInfoView.findViewById(
									R.id.title_text);
							if(titleText != null) {
								if(this.trackInfoTitle != null
										&&
										this.trackInfoTitle.length() > 0) {
									titleText.setText(this.trackInfoTitle);
								} else {
									titleText.setText(
											this.getString(
													R.string.track_has_no_title));
								}
							}
						
							View artistHeading = this.trackInfoView.findViewById(
									R.id.artist_heading);
							View artistLine = this.trackInfoView.findViewById(
									R.id.artist_line);
							TextView artistText = this.trackInfoView.findViewById(
									R.id.artist_text);
							// Each section is a heading, a divider and a text; all three are shown
							// together when the text is non-empty and hidden together otherwise.
							if(trackInfoArtist != null
									&&
									trackInfoArtist.length() > 0) {
								if(artistHeading != null) {
									artistHeading.setVisibility(View.VISIBLE);
								}
								if(artistLine != null) {
									artistLine.setVisibility(View.VISIBLE);
								}
								if(artistText != null) {
									artistText.setText(trackInfoArtist);
									artistText.setVisibility(View.VISIBLE);
								}
							} else {
								if(artistHeading != null) {
									artistHeading.setVisibility(View.GONE);
								}
								if(artistLine != null) {
									artistLine.setVisibility(View.GONE);
								}
								if(artistText != null) {
									artistText.setVisibility(View.GONE);
								}
							}
							View albumHeading = this.trackInfoView.findViewById(
									R.id.album_heading);
							View albumLine = this.trackInfoView.findViewById(
									R.id.album_line);
							TextView albumText = this.trackInfoView.findViewById(
									R.id.album_text);
							if(trackInfoAlbum != null
									&&
									trackInfoAlbum.length() > 0) {
								if(albumHeading != null) {
									albumHeading.setVisibility(View.VISIBLE);
								}
								if(albumLine != null) {
									albumLine.setVisibility(View.VISIBLE);
								}
								if(albumText != null) {
									albumText.setText(trackInfoAlbum);
									albumText.setVisibility(View.VISIBLE);
								}
							} else {
								if(albumHeading != null) {
									albumHeading.setVisibility(View.GONE);
								}
								if(albumLine != null) {
									albumLine.setVisibility(View.GONE);
								}
								if(albumText != null) {
									albumText.setVisibility(View.GONE);
								}
							}
							
							
							View yearHeading = this.trackInfoView.findViewById(
									R.id.year_heading);
							View yearLine = this.trackInfoView.findViewById(
									R.id.year_line);
							TextView yearText = this.trackInfoView.findViewById(
									R.id.year_text);
							if(trackInfoYear != null
									&&
									trackInfoYear.length() > 0) {
								if(yearHeading != null) {
									yearHeading.setVisibility(View.VISIBLE);
								}
								if(yearLine != null) {
									yearLine.setVisibility(View.VISIBLE);
								}
								if(yearText != null) {
									yearText.setText(trackInfoYear);
									yearText.setVisibility(View.VISIBLE);
								}
							} else {
								if(yearHeading != null) {
									yearHeading.setVisibility(View.GONE);
								}
								if(yearLine != null) {
									yearLine.setVisibility(View.GONE);
								}
								if(yearText != null) {
									yearText.setVisibility(View.GONE);
								}
							}
							
							View shoutcastHeading = this.trackInfoView.findViewById(
									R.id.shoutcast_heading);
							View shoutcastLine = this.trackInfoView.findViewById(
									R.id.shoutcast_line);
							TextView shoutcastText = this.trackInfoView.findViewById(
									R.id.shoutcast_text);
							if(trackInfoShoutcast != null
									&&
									trackInfoShoutcast.length() > 0) {
								if(shoutcastHeading != null) {
									shoutcastHeading.setVisibility(View.VISIBLE);
								}
								if(shoutcastLine != null) {
									shoutcastLine.setVisibility(View.VISIBLE);
								}
								if(shoutcastText != null) {
									shoutcastText.setText(trackInfoShoutcast);
									shoutcastText.setVisibility(View.VISIBLE);
								}
							} else {
								if(shoutcastHeading != null) {
									shoutcastHeading.setVisibility(View.GONE);
								}
								if(shoutcastLine != null) {
									shoutcastLine.setVisibility(View.GONE);
								}
								if(shoutcastText != null) {
									shoutcastText.setVisibility(View.GONE);
								}
							}
							
							View descriptionHeading = this.trackInfoView.findViewById(
									R.id.description_heading);
							View descriptionLine = this.trackInfoView.findViewById(
									R.id.description_line);
							TextView descriptionText = this.trackInfoView.findViewById(
									R.id.description_text);
							if(trackInfoDescription != null
									&&
									trackInfoDescription.length() > 0) {
								if(descriptionHeading != null) {
									descriptionHeading.setVisibility(View.VISIBLE);
								}
								if(descriptionLine != null) {
									descriptionLine.setVisibility(View.VISIBLE);
								}
								if(descriptionText != null) {
									descriptionText.setText(trackInfoDescription);
									descriptionText.setVisibility(View.VISIBLE);

									// The scroll is posted so it runs after layout, when the
									// restored offset can take effect.
									final ScrollView scrollView =
											this.trackInfoView.findViewById(
											R.id.scrollview);
									if(scrollView != null) {
										scrollView.post(new Runnable(){
											@Override
											public final void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							} else {
								if(descriptionHeading != null) {
									descriptionHeading.setVisibility(View.GONE);
								}
								if(descriptionLine != null) {
									descriptionLine.setVisibility(View.GONE);
								}
								if(descriptionText != null) {
									descriptionText.setVisibility(View.GONE);
								}
							}
					}
    			break;
    	    	case DLG_PROGRESS:
    	        	if(pendingItem != null) {
    	        		final AudioItem item = pendingItem;
    	        		// Live streams fetch stream metadata unless the uri matches `lastBadHtml`,
    	        		// in which case the dialog opens at once with empty metadata.
    	        		if(item.type.isLiveStream()) {
	    					if(isNewHtml(item.uri)) {
	    						pendingItem = item;
	    						
	            	    		TrackInfoTask.Listener listener =
	            	    			new TrackInfoTask.Listener() {
										@Override
										public void onTrackInfoLoaded(boolean result, String uri, TrackMetadata metadata)
										{
											onTrackInfoReady(item,metadata);
										}  
	            	        	};
	            			MetadataLoadTask task =
	            					new MetadataLoadTask(listener);
	                		trackInfoTask = task;
	            			task.execute(new String[]{item.uri});
	    					} else {
	    						onTrackInfoReady(item,TrackMetadata.empty());
	    					}
	    					break;
    	        		}

	        			pendingItem = item;
	        			// Used for assets and remote files: a found song title replaces the item
	        			// title rather than being appended, and every other section except the
	        			// description is emptied.
	        			TrackInfoTask.Listener listener =
	        				new TrackInfoTask.Listener() {
    							@Override
    							public void onTrackInfoLoaded(
    								boolean result, String uri, TrackMetadata metadata) {
    								trackInfoTask = null;
    								pendingItem = null;
    								removeDialog(DLG_PROGRESS);
    								if (metadata != null
    									&& 
    									metadata != TrackMetadata.empty()) {
    									trackInfoTitle = metadata.getSongTitle();
    								} else {
    									trackInfoTitle = item.title;
    								}
    								trackInfoArtist = "";
    								trackInfoAlbum = "";
    								trackInfoYear = "";
    								trackInfoShoutcast = "";
    								trackInfoDescription = item.description;
    								trackInfoScrollY = 0;
            	         	trackInfoShowing=true;
    								showDialog(DLG_ALERT);
    							}  
	        				};
	        			
	        			// Assets are read through an AssetFileDescriptor on the task; any other
	        			// item goes to RemoteMetadataTask with its uri.
	        			if(item.isAsset()) {
	            			AssetMetadataTask task =
	            					new AssetMetadataTask(listener, item.uri);
	                		trackInfoTask = task;
		    					try {
                        String itemUri = item.uri;
                        String itemFolder =
                                playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens the uri unchanged.
                        String assetUri =
                                (itemFolder != null && ("".equals(itemFolder) == false)) ? (itemFolder + "/" + itemUri) : itemUri;
                        
		    						AssetFileDescriptor descriptor =
		    								getAssets().openFd(assetUri);
			                		task.execute(new AssetFileDescriptor[]{descriptor});
		    					} catch(IOException e) {
		    						e.printStackTrace();
    								trackInfoTask = null;
    								pendingItem = null;
            	        		if(handler != null) {
        	                		handler.post(new Runnable() {
    										@Override
    										public final void run()
    										{
    											removeDialog(DLG_PROGRESS);
    	
    				        			trackInfoTitle = "";
    				        			trackInfoShoutcast = "";
    				        			trackInfoArtist = "";
    				        			trackInfoAlbum = "";
    				        			trackInfoYear = "";
    				        			trackInfoDescription = item.description;
    				     	         	trackInfoShowing=true;
    	
    									showDialog(DLG_ALERT);
    										}
        	                		});
            	        		}
		    					}
		    					break;
	        			}

	        			RemoteMetadataTask task =
	        					new RemoteMetadataTask(listener);
	            		trackInfoTask = task;						
	        			task.execute(new String[]{item.uri});
    	        	} else {
	            		// No item to fetch: the progress dialog is replaced by an info dialog with
	            		// every field empty.
	            		if(handler != null) {
	                		handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(DLG_PROGRESS);

			        			trackInfoTitle = "";
			        			trackInfoShoutcast = "";
			        			trackInfoArtist = "";
			        			trackInfoAlbum = "";
			        			trackInfoYear = "";
			        			trackInfoDescription = "";
			     	         	trackInfoShowing=true;

		        			showDialog(DLG_ALERT);
								}
	                		});
	            		}
    	        	}	
    	    	break;
    	    	default:
    	    		break;
    	}        
    }    

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings page's result is handled here; if the permission was granted and
		// a request is pending, the storage check resumes with the stored code and track.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(
						requestCode,
						resultCode,
						data
		);
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
		// is treated as having no telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Refuses when external storage is not mounted, when there is no playlist or item at that
	 * index, for live streams, and for ringtones on devices without telephony; otherwise
	 * SetRingtoneService receives the item, its folder and the sound type.
	 */
	private void setSystemSound(int track, int type) {
		if (isStorageMounted()) {
			// External storage available, set up system sound
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem =
						playlist.isValidIndex(track) ?
								playlist.getItem(track) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Can't do that for a live stream
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,getSoundTypeLabel(type)),
								Toast.LENGTH_LONG
						).show();
					} else if (this.isPhoneDevice() == false && type == RingtoneManager.TYPE_RINGTONE) {
						// We're on a device with no phone service and can't set a ringtone
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent =
								new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			// No external storage to store the sound file
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,getSoundTypeLabel(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getSoundTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				// Only the three RingtoneManager types are valid. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(label);
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
	 * item adds a space and its uri. With no title the uri alone is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(
			AudioItem currentMedia
	) {
		String itemText = "";
		if(currentMedia != null) {
			String title = currentMedia.title;
			if(title != null && title.length() > 0) {
				String artist = currentMedia.artist;
				String album = currentMedia.album;
				String year = currentMedia.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if(hasArtist) {
						title = title + artist;
						if(hasAlbum) {
							title = title + ", " + album;
						}
						if(hasYear) {
							title = title +  ", " + year;
						}
					} else if(hasAlbum) {
						title = title + album;
						if(hasYear) {
							title = title +  ", " + year;
						}
					} else if(hasYear) {
						title = title + year;
					}
					title = title + ")";
				}						
				
				if(currentMedia.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}
					title = title + currentMedia.uri;	
				}
				itemText = title;
			} else {
				String uri = currentMedia.uri;
				if(uri != null && uri.length() > 0) {
					itemText = currentMedia.uri;
				}	
			}			
		}
		
		return(buildMessageText(itemText));
	}
	
	private String buildMessageText(String subject) {
		return(getString(R.string.listening_to,subject));
	}

	/**
	 * Overridden with an empty body, so the superclass's handling of this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * On connect it stores the service, refreshes the controls, starts the blink when this
	 * playlist is paused, then reconciles playlists: a service already holding this same list
	 * supplies its copy, and an empty or missing service playlist receives ours. Any pending
	 * autoplay then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection(){
 
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The binder holds a reference that can yield null, which is why the steps
					// below check `audioService` again.
					audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
					serviceBound = true;
					updateControls();
					if (audioService != null && 
							isPlayingThisPlaylist() && 
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkController != null) {
							blinkController.start();
						}
					}

					// Make sure the service is up to date with our playlist
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							// Adopting the service's copy keeps its current index and player state
							// in the shown list.
							if (playlist.isSameAs(servicePlaylist)) {
								// Use the service's copy of our playlist
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoStart(false);

								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							// Service hasn't got a playlist, or has got an empty one, so we can update it
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
						}

						// A track from the launch intent beats a pending playlist autoplay, and
						// both are cleared after use.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
		            
					updateShuffleIcon(
			            getPlaylistMode()
			        );
					
		            updateRepeatIcon(
			            getRepeatMode()
		            );
				}    
				 
				// Only the flag is cleared; `audioService` keeps the last reference, and onStop
				// uses the flags to decide about unbinding.
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				} 
			};
			
	/**
	 * On connect the cache service is switched to the shared cache file and merged with this
	 * screen's own cache file; on disconnect any pending cache request is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
	 
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
					cacheBound = true;
					cacheService.switchToFile("audio_cache.dat");
					cacheService.mergeCache("Audio542380_cache.dat");
				}    
				 
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					pendingRequest = null;
				} 
			};
			
			
	/**
	 * Expands the refresh action to show progress, or records the request in `progressWhenReady`
	 * when the menu item is not created yet.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the progress and clears any deferred request so a later menu creation does not
	 * restart it.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}
	
	/**
	 * Shows live playback only when the service is playing this playlist: it sets the seek bar
	 * range and position from the service, refreshes the title when needed, schedules the
	 * once-per-second progress update while playing, and installs the seek listener. Otherwise the
	 * seek bar is disabled and all texts reset to the idle state.
	 */
	private void updateControls()
	{
        seekBar =
        		findViewById(R.id.seekbar);
    	if(seekBar != null) {
        if(audioService != null
        		&&
        		isPlayingThisPlaylist()) {
        	seekBar.setEnabled(true);
	        	
	        	if(audioService.hasCurrentTrack()) {
	        		seekBar.setMax(audioService.getDuration());
	        		
	        		// The title is taken from the service only when the view was dropped, no
	        		// status was set, or the status is still the no_track placeholder, so other
	        		// texts such as error messages stay until replaced.
	        		if(titleView == null
	        				||
	        				statusText == null
	        				||
	        				statusText.equals(getString(R.string.no_track))) {
	            		String title =
	            				audioService.getNowPlayingText();
	            		setTrackTitle(title);
	            	}
	        		
	            	int currentPosition =
	            			audioService.getCurrentPosition();
	            	// -1 from the service means no position yet and is shown as "0:00".
	            	if(currentPosition != -1) {
		            	seekBar.setProgress(currentPosition);
		            	setCurrentTime(
									TimeFormat.format(currentPosition)
		            	);		            	
	            	} else {
		            	seekBar.setProgress(0);
							setCurrentTime("0:00");
	            	}
	            	
	            	int totalDuration =
	            			audioService.getDuration();
	            	if(totalDuration != -1) {
							setTotalTime(
								TimeFormat.format(totalDuration)
							);
	            	} else {
							setTotalTime("0:00");
	            	}
	            	
	            	if(audioService.isPlaying()) {
	            		seekBar.postDelayed(progressRunnable, 1000L);
	            	}
	            	
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	        	
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek; programmatic setProgress calls from the broadcasts
						// report fromUser false and do not feed back into the service.
						if(fromUser && audioService != null) {
				    		if (isPlayingThisPlaylist()) {
				    			audioService.seekTo(progress);
				    		}
							setCurrentTime(
									TimeFormat.format(progress)
							);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
		        	});
	        	
	        	setPlayButtonsVisible(
        			audioService.isPlaying()
	        	);
	        	return;
	        }

    		// Idle state: seek bar disabled, play button visible, times at "0:00", the no_track
    		// title, and no blinking.
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
			setPlayButtonsVisible(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(
					getString(R.string.no_track)
			);
			stopBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
    	}	            	    	
	}
	
	
	/** Ask the playlist manager to load the saved playlist */
	private void loadPlaylist(long maxAge) {
		// A max age of 0 passes no age allowance to the manager; onCreate uses it while track info
		// is showing.
		Intent managerIntent = new Intent(
				"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.LOAD",
				null,
				this,
				Audio542380_PlaylistManager.class
		);
		managerIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME",
				"Audio542380_playlist.json"
		);
		managerIntent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/** Ask the playlist manager to save the current playlist */
	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.SAVE",
				null,
				this,
				Audio542380_PlaylistManager.class
		);
		managerIntent.putExtra(
				"com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME",
				"Audio542380_playlist.json"
		);
		// Handed over before startService because the manager saves whatever its current playlist
		// is when it handles SAVE.
		Audio542380_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(managerIntent);
	}
	
	/**
	 * Shows pause while this playlist is playing and play otherwise; the argument is ignored when
	 * the service is on another playlist.
	 */
	private void setPlayButtonsVisible(boolean isPlaying) {
		if(isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle keeps its current drawable with the active tint, while sequential and any other
	 * order set the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
    	ImageButton imageButton =
    			findViewById(R.id.indicator_shuffle);
	    if(imageButton != null) { 
        switch(order) {
        case SEQUENTIAL:
    			imageButton.setImageDrawable(
    					getResources().getDrawable(
    							R.drawable.ic_shuffle_black_24dp
    					));
        	imageButton.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
			    	imageButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
        default:
    			imageButton.setImageDrawable(
    					getResources().getDrawable(
    							R.drawable.ic_shuffle_black_24dp
    					));
        	imageButton.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        	break;
        }
	    }
	}
		
	/**
	 * OFF and unknown modes use the inactive tint, ONE_TRACK switches to the repeat-one drawable,
	 * and ALL_TRACKS ends with the active tint because the second setColorFilter call replaces the
	 * first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
	    ImageView imageView = this.findViewById(R.id.indicator_repeat);
	    if(imageView != null) {
	        switch(mode) {
	        case OFF:
				    	imageView.setImageDrawable(
				    			getResources().getDrawable(
				    					R.drawable.ic_repeat_black_24dp
				    			));
				    	imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					break;
	       case ONE_TRACK:
			    	imageView.setImageDrawable(
			    			getResources().getDrawable(
			    					R.drawable.ic_repeat_one_black_24dp
			    			));
			    	imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
	       case ALL_TRACKS:
			    	imageView.setImageDrawable(
			    			getResources().getDrawable(
			    					R.drawable.ic_repeat_black_24dp
			    			));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				
	    			imageView.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
				break;
	       default:
	    	   		imageView.setImageDrawable(
	    	   				getResources().getDrawable(
	    	   						R.drawable.ic_repeat_black_24dp
	    	   				));
	    	   		imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
	    	   break;
	        }
	    }
	}
	
	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {		
		if(message != null && message.length()>0) {
			if(toast == null) {
				toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT
				);
			}
	
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if(totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
					
	private void setCurrentTime(String text)
	{
		if(currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
			        				
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
					
	private void setTrackTitle(String text)
	{
		// `statusText` is updated even when the title view cannot be found, so later comparisons
		// see the latest text.
		statusText = text;
		if(titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if(titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Returns the seek bar and current time to the start without touching the total time.
	 */
	private void resetProgress()
	{
		if(seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
					
	/**
	 * Re-posts itself every 1000 ms while the service reports playing and stops when it does not;
	 * a -1 position goes to the seek bar as is while the time text shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable(){

		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if(currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(
							TimeFormat.format(currentPosition)
					);	
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				
	            if(audioService.isPlaying()) {
	            	seekBar.postDelayed(progressRunnable, 1000L);
	            }
			}	
		}
	};
	
	/**
	 * Stops blinking and leaves the current time visible, so a stop during the hidden phase does
	 * not leave it hidden.
	 */
	private void stopBlink()
	{
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each tick flips the current time between visible and invisible, which marks the paused
	 * state.
	 */
	private BlinkController blinkController =
		new BlinkController(
			new Runnable() {
				@Override
				public final void run() {
				if(Audio542380.this.currentTimeView != null) {
					if(blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/** Hands the new playlist to the service, keeping the current track if it is the same playlist. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist does not match and is not the same list as the new one,
		// nothing is handed over. For the same list, the current index is carried over, looking up
		// the service's current item in the new playlist first by item and then by uri, and set
		// only if valid; the new playlist then takes the service's player state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Play sends the current playlist and its current index (0 without a playlist) to the service;
	 * previous and next go to the service when it is playing this playlist and otherwise only move
	 * the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				applyPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			applyPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (getRepeatMode()) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
    
    /**
     * Broadcasts about other playlists are ignored, so the controls only mirror playback of the
     * list on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if(!isPlayingThisPlaylist()) {
        	   return;
           }
           if ("com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED".equals(action)) {
        	   String state = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.STATE");
         	   intent.getIntExtra(
         			   "com.mivorio.dev844351.app978841.extra.PLAYER_TYPE",
         			   0
         	   );
        	   
        	   // valueOf throws if the state extra is missing or not a PlaybackState name.
        	   switch(AudioService.PlaybackState.valueOf(state)){
	           case Preparing:
					if(audioService != null) {
			        	setTrackTitle(audioService.getNowPlayingText());
	      	    }
				  setPlayButtonsVisible(true);
				  stopBlink();
		       	  if(seekBar != null) {
		       		  seekBar.setProgress(0);
		       	  }
				  setCurrentTime("0:00");
	           break;
	           // On stop the title is blanked unless it already shows the no_track placeholder.
	           case Stopped:
	        	   resetProgress();
	        	   setPlayButtonsVisible(false);
		           stopBlink();
		           if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
		        	   setTrackTitle("");
		           }
	           break;
	           case Playing:
	        	   	updateControls();
		           setPlayButtonsVisible(true);
		           stopBlink();
	           break;
	           case Paused:
			   	setPlayButtonsVisible(false);
				if(blinkController != null) {
					blinkController.start();
				}
	           break;
	           default:
	           break;
	           }
        	   // The list is redrawn after every state change so row indicators follow playback.
        	   RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
           } else if ("com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED".equals(action)) {
               if(seekBar != null) {
               		int serverPos =
               			intent.getIntExtra("com.mivorio.dev844351.app978841.extra.SEEK_POSITION",0);
    	               seekBar.setProgress(serverPos);
					setCurrentTime(
						TimeFormat.format(serverPos)
					);	               		               	
            	}
           } else if("com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	   	String text = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.NOW_PLAYING_TEXT");
        	   	
        	   	// An empty text becomes the no_track placeholder; a real text arriving while the
        	   	// service is stopped and a title is already shown blanks the title instead.
        	   	if(text == null || text.length() == 0) {
        	   		text = getString(R.string.no_track);
        	   	} else if(audioService != null
        	   			&&
        	   			audioService.getState() == AudioService.PlaybackState.Stopped
        	   			&&
        	   			statusText != null
        	   			&&
        	   			!statusText.equals(getString(R.string.no_track))) {
        	   		text = "";
        	   	}
        	   
				setTrackTitle(text);
           } else if ("com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED".equals(action)) {
        	   // Nothing to do
           } else if ("com.mivorio.dev844351.app978841.broadcast.ERROR".equals(action)) 
           {
        	   	// Service error messages replace the track title until the next title update.
        	   	String text = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.ERROR_MESSAGE");
        	   	if(text != null) {
				   setTrackTitle(text);
        	   	}
           }          
        }

    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
		{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action =
							intent.getAction();
					if ("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET".equals(action))
					{
					}
					else if ("com.mivorio.dev844351.app978841.SetRingtoneService.ERROR".equals(action)) {
					}
				}
		}
	
    /**
     * Loaded and expanded results both adopt the manager's current playlist with the user's saved
     * repeat and shuffle modes, hand it to the service and redraw; a playlist that could not be
     * loaded triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =
					intent.getAction();
			if ("com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only update the service if it has no playlist or has ours
				boolean updateService =
						!(audioService == null
						||
						audioService.getPlaylist() != null
						&&
						!audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.PlaylistOrder playlistOrder =
						getPlaylistMode();
	        	
				Playlist loadedPlaylist = Audio542380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.order = playlistOrder;
						syncServicePlaylist(playlist);
						// Update the view now the playlist has changed
						refreshPlaylistView();
						
		        		updateShuffleIcon(
		        				getPlaylistMode()
		            );
		        		updateRepeatIcon(
		        				getRepeatMode()
		            );
					
		        	// The loaded playlist is saved again straight away, which also refreshes the
		        	// manager's copy through `setCurrentPlaylist`.
		        	savePlaylist();
	
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateControls();

					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only update the service if it has no playlist or has ours
				boolean updateService =
						!(audioService == null
						||
						audioService.getPlaylist() != null
						&&
						!audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.PlaylistOrder playlistOrder =
						getPlaylistMode();
				
				Playlist expandedPlaylist = Audio542380_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					// Update the view now the playlist has changed
					refreshPlaylistView();
					
					updateShuffleIcon(
							getPlaylistMode()
					);
					updateRepeatIcon(
							getRepeatMode()
					);
					
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
				}
				// Expansion has ended, whether or not a playlist came back, so the refresh
				// progress stops.
				hideRefreshAction();
			} else if ("com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do for now
			} else if ("com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; only an
					// expansion error stops the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
