/*
 * Runs an Android screen that lists the tracks of one playlist in a RecyclerView and plays them
 * through a bound AudioService. When Playlist.isExpandable says the list is expandable,
 * Audio542366_PlaylistManager loads it from a JSON file or expands it from resources, and
 * PlaylistManagerReceiver adopts the result and hands it to the service; otherwise the list is
 * built directly from string-array resources. onStart binds the service and registers three local
 * broadcast receivers, and onStop unbinds them, unregisters them and, for an expandable list, asks
 * the manager to save it. Shuffle and repeat modes are kept in SharedPreferences and pushed into
 * both the local playlist and the service's copy. Row context menus show track metadata in
 * dialogs, share a track, start downloads, or set a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps.
 */
package com.mivorio.dev844351.app978841;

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
import android.graphics.Color;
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

import com.mivorio.dev844351.app978841.Playlist.PlaylistOrder;
import com.mivorio.dev844351.app978841.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows a playlist and plays its audio tracks.
 */
public class Audio542366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * colors
     */
    private int toolbarColor;

    /**
     * resource id of the app name, used for the default share text
     */
    int appNameResId = -1;

    /**
     * names used for analytics and file names
     */
    private static final String SOURCE = "Audio";
    /**
     * Returned by getActivityTypeForAnalytics as the tag for activities of the same kind.
     */
    private static final String TYPE = "Audio";
    /**
     * Prefixes the per-activity cache file that the cache connection merges, giving
     * "Audio542366_cache.dat".
     */
    private static final String INTERNAL_ACTIVITY_ID = "Audio542366";
    /**
     * With ".json" appended this forms "Audio542366_playlist.json", the file name sent with every
     * load, save and expand request and passed to createLoadIntent. All of these must use the same
     * name, or a saved list will not be found by the next load.
     */
    private static final String PLAYLIST_FILE = "Audio542366_playlist";

    /**
     * dialog ids
     */
    static final int DIALOG_TRACK_INFO_MODELESS = 2;
    /**
     * DIALOG_TRACK_INFO (3) is the indeterminate progress dialog shown while metadata is fetched,
     * and onPrepareDialog starts the fetch for it. On success showTrackInfo removes it and shows
     * DIALOG_TRACK_INFO_MODELESS (2), which displays the collected text. Both ids are managed
     * dialogs, so onCreateDialog builds each one once until removeDialog drops it.
     */
    static final int DIALOG_TRACK_INFO = 3;

    /**
     * request codes
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve as the storage permission request codes and are mapped to
     * RingtoneManager types in checkStoragePermissionAndSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It differs from
     * 1 to 3, so onActivityResult can tell that screen's return apart from the permission codes.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * parent activity check
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * state
     */
    private String statusText;

    /**
     * cache handling
     */
    private CacheStateTask cacheStateTask;

    /**
     * track info
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState reads it live from the
     * dialog, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo and
     * applyTrackInfo reset it to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text shown in the info dialog. onPrepareDialog hides any section whose
     * string is null or empty. showTrackInfo always sets artist, album and year to "", so those
     * sections show only if non-empty values come back from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a failure clears it, and it is saved as a parcelable. In onCreate a
     * restored non-null value makes needPlaylist false, which changes the maximum age passed to
     * loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isLastBadHtmlChanged compares
     * against it, so reopening info for that same stream skips the network fetch and shows the
     * dialog with empty metadata. It survives recreation through the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * index of item to play
     */
    private int autoPlayIndex = -1;
    /**
     * True when the tracks come from the playlist manager rather than directly from resources. It
     * decides whether onRestart reloads, whether onStop saves, and whether the refresh action is
     * kept; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected plays track 0 once both the playlist and the
     * service exist; onCreate starts it at false.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean configRetained;

    /**
     * pending request code and track position for the permission dialogs
     */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackPosition record which set-as action and which row are
     * waiting on a permission answer, with -1 meaning none. Every outcome (grant, denial, dialog
     * cancel, negative button, settings screen return) resets both to -1.
     */
    private int pendingTrackPosition = -1;

    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop; the null checks in
     * onStart stop a second registration of the same kind.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Broadcast managers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * track the recyclerview
     */
    protected RecyclerView recycler;
    /**
     * Used by saveListPosition to read the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's; after either swap, code holding
     * the previous reference no longer sees the current list.
     */
    private Playlist playlist;

    /**
     * player type read from the podcast preferences
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * cache service
     */
    private AudioCacheService audioCacheService;
    /**
     * The connection is created in onCreate. audioCacheService is non-null only after
     * onServiceConnected, and the context menu paths fall back to startService intents to the
     * cache service while it is null.
     */
    private ServiceConnection cacheServiceConnection;
    /**
     * Cleared, together with cacheBound, when the cache service disconnects.
     */
    private AudioCacheApi pendingLoader;
    private boolean cacheBound;

    /**
     * audio service
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is true from the bindService
     * call until onStop. Together they stop onStart from binding twice and let onStop unbind even
     * when the connection has not yet arrived.
     */
    private boolean serviceBound;
    /**
     * playTrack also sets this when it has to rebind because the service is not bound.
     */
    private boolean bindPending;

    /**
     * Action bar controls
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the set*Text helpers. onStop and playTrack null
     * titleView, and onStop nulls seekBar, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * icon visibility
     */
    private boolean ringtoneEnabled = true;
    /**
     * These flags choose which context menu entries onCreateContextMenu adds, and each matching
     * onContextItemSelected branch checks its flag again before acting. The ringtone entry also
     * needs hasTelephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is shown with an icon or removed from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * last orientation
     */
    private int lastRotationValue = -1;

    /**
     * Blinker
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * metadata listeners run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Toast
     */
    private Toast toast = null;

    /**
     * color used for play controls and shuffle/repeat icons when active
     */
    private int primaryColor = -536870913;

    /**
     * color used for shuffle/repeat icons when inactive
     */
    private int secondaryColor = -536870913;

    /**
     * refresh menu action
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item, and the flag is saved across recreation so the progress shows
     * again afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable lists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * getParentClassesArray - load the classes for back navigation from the string resources
     * @return array of classnames
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names that back navigation may return to, read from the activity_000_classes
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * isParentReachable - check whether the parent activity can be reached
     * @return true if the parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the NavigationHelper shared by every instance through the static field,
        // passing "material".
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * getActivityTitleForAnalytics - return the activity's title
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542366_activity_title);
    }
    
    /**
     * getActivityTypeForAnalytics - return the type of activity
     * return a string containing a description that can be used to tag activities of the same type
     * @return 
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return TYPE;
    }

    /**
     * setContentView - override if custom or multiple layouts are required
     */
    @Override
    protected void setContentView() {
        // The audio_main layout must contain R.id.recycler, because onCreate calls methods on it
        // without a null check; every other view id used here is checked for null.
        setContentView(R.layout.audio_main);
    }

    /**
     * getHandleCustomWindowColor - whether this activity handles the window color itself
     * @return true or false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window colouring to the base class.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * isToolbarEnabled - enable the toolbar by default for this activity
     * 
     * @return 
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * onCreate - called on activity startup.
     * @param savedInstanceState the Bundle containing the activity's prior state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize activity so all UI elements are ready (including the ActionBar and menu)
        super.onCreate(savedInstanceState);

        // Unwraps the cache service from the LocalBinder's serviceReference and records the
        // binding. Both calls must follow the cast, because audioCacheService is null until this
        // point.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
                cacheBound = true;

                // Switches the service to audio_cache.dat and then merges Audio542366_cache.dat.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeCache(INTERNAL_ACTIVITY_ID + "_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag and pendingLoader are cleared; audioCacheService keeps its last
                // reference, so code that checks it for null still sees a service object.
                cacheBound = false;
                pendingLoader = null;
            }
        };

        // initialize members
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // super.onCreate has already built the toolbar, so the title can be set here.
        setToolbarTitle(R.string.Audio542366_activity_title);

        // Fills the music_controls stub with the music_controls layout. With setInflatedId(NO_ID)
        // the inflated root keeps whatever id that layout gives it instead of taking one from the
        // stub. If inflation yields no view, the stub is hidden.
        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to this activity's onClick, which dispatches by view id.
        // The null checks let layouts omit any of the controls.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that its own size does not depend on adapter
        // contents, so changes to the list do not trigger a full relayout.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once and later passed to AppInfo.getAppName for the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // needPlaylist turns false when a metadata fetch was pending at save time; in that case
        // the expandable branch below asks for a load with maximum age 0 instead of one day.
        boolean needPlaylist = true;

        // restore the track info state
        if (savedInstanceState != null) {
            // Each key read here must match the key written in onSaveInstanceState exactly,
            // including "LastBad7Html" and "StartProgressWhenActionReady"; a mismatched key
            // silently yields the default value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needPlaylist = pendingTrackItem == null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTitleText also stores statusText again and pushes it into the title view once
            // that view exists.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra names a track index to play once both the playlist and the
        // service are ready; -1 means no request. refreshAdapter or onServiceConnected consumes it
        // and resets it to -1.
        Intent i = getIntent();
        if (i != null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only the code after this point can request playing track
        // 0.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. On a fresh start expandability is still worked out so the refresh
        // item appears. If an expansion is under way, the refresh progress is shown at once.
        if (Audio542366_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542366_track_types, R.array.Audio542366_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542366_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // no list manager is running
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542366_track_types, R.array.Audio542366_track_files);
            // An expandable list is requested from the manager and arrives later as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; until then playlist stays null and the
            // adapter is not created.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is used on a normal start; when
                // the info dialog was showing or a fetch was pending, 0 is sent as
                // MAX_AGE_MILLISECS instead.
                long maxAge = !showingTrackInfo && needPlaylist ? 86400000L : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must match the id used in expandPlaylist, so that isSameAs can recognise the two
                // builds as the same playlist.
                builder.title = "Audio542366/playlist_2";
                // files, titles, descriptions and types are parallel arrays read together per
                // track. expandPlaylist sends the same four array ids to the manager, so both
                // paths describe one set of tracks.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio542366_track_files, R.array.Audio542366_track_titles, R.array.Audio542366_track_descriptions, R.array.Audio542366_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // currentShuffleMode and currentRepeatMode read the saved preferences first, so a
                // rebuilt list starts in the mode the user last chose.
                resourceBuilder.order = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                // The class name as id, together with the title above, is what expandPlaylist also
                // uses.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // On a new instance audioService is still null here, since binding starts in
                // onStart, so refreshAdapter only installs the adapter and restores the scroll
                // position; any auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Records the display rotation present at creation into lastRotationValue.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // Color.WHITE asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * applies the control colors; Color.WHITE (-1) takes the colors from the toolbar theme
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        // Color.WHITE (-1) works as the "use the theme" marker: the toolbar theme's primary text
        // color becomes primaryColor. Any other value is used as is, so onToolbarSwatchReady(bar,
        // 0xFF202020) makes every control 0xFF202020. A swatch title color that really is white
        // therefore also takes the theme path.
        if (toolbarSwatchColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarSwatchColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by
        // ThemeUtils.getInactiveColor only when the toolbar_theme attribute resolves to a theme.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView iv;

        // Play, pause, previous, next, the title and both time labels get primaryColor; the
        // shuffle and repeat indicators get secondaryColor here, and applyShuffleIcon and
        // applyRepeatIcon switch an indicator to primaryColor when its mode is active.
        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int barColor, int titleTextColor) {
        // A barColor of -1 means no bar color came with the swatch, so the controls' background is
        // left unchanged; the title text color still goes through applyThemeColors.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout v = findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * getEventKey - get the key that identifies a GA event (internal)
     * @return 
     */
    private static String getEventKey() {
        // SOURCE "Audio" lowercased gives "audio_event".
        return SOURCE.toLowerCase() + "_event";
    }
    
    /**
     * onStart - called when the activity is becoming visible to the user. Follows onCreate.
     */
    @Override
    public void onStart() {
        // this call is required
        super.onStart();

        // Read on every start, so a playback type changed elsewhere is picked up when the screen
        // returns.
        playerType = PodcastPreferences.getPlaybackType(this);

        // if not bound and not binding, bind to the service
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindPending = true;

            // The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running, and the result arrives asynchronously in
            // audioServiceConnection, so audioService may still be null right after this call.
            Intent intent = new Intent("com.mivorio.dev844351.app978841.audio.action.START", null, Audio542366.this, AudioService.class);
            intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);

            Audio542366.this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receivers if not already registered
        if (audioServiceReceiver == null) {
            // The filter lists every service broadcast AudioServiceReceiver handles; an action
            // left out here never reaches it. Registration goes through LocalBroadcastManager, so
            // only broadcasts sent inside this process are delivered.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.broadcast.ERROR");
            // IntentFilter matching requires every category of an incoming intent to be present in
            // the filter, so adding CATEGORY_DEFAULT lets broadcasts that carry it match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // RINGTONE_SET and ERROR come from SetRingtoneService after setAudioAs starts it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev844351.app978841.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five actions are the manager's answers to the LOAD, EXPAND and SAVE requests
            // sent by loadPlaylist, expandPlaylist and savePlaylistToFile.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects, this shows the idle state: the seek bar disabled, 0:00
        // times and the no_track title.
        updatePlaybackUi();
    }

    /**
     * onRestart - called when the activity is becoming visible to the user, after the
     * period it has been stopped
     */
    @Override
    protected void onRestart() {
        // always call this method
        super.onRestart();

        // Only expandable lists are refreshed on return. The manager's stored status decides the
        // action: EXPANDED requests a fresh expansion, SAVED reloads the file with a one-day
        // maximum age, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            // readStatus is read on each restart, so its result reflects the manager's status at
            // the moment the screen returns.
            PlaylistStatus status = Audio542366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload from the file
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * onResume - called when the activity is about to begin interacting with the user.
     */
    @Override
    public void onResume() {
        // always call this method
        super.onResume();
    }

    /**
     * onBackPressed - called when the user presses the back button while this activity is in focus
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onPause - called when the activity is about to stop interacting with the user. Not always
     * followed by onDestroy(), as a newly started activity might partially obscure this one
     */
    @Override
    public void onPause() {
        // always call this method
        super.onPause();
        // Stores the first fully visible row plus the playlist's player state and current track,
        // for restoreListPosition to scroll back to when the adapter is next refreshed.
        saveListPosition();
        // Cleared here, so the flag stays true only while a configuration change is between its
        // retain call and the next pause.
        configRetained = false;
    }

    /**
     * onDelayedAdLoad - loads the content ad when ad loading was delayed
     */
    @Override
    public void onDelayedAdLoad() {
        // always call this method
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * onStop - called when the activity is no longer visible to the user, because another
     * activity was started and is now in front of this activity
     */
    @Override
    public void onStop() {
        // always call this method
        super.onStop();

        // write the current playlist (if we have one) to file
        if (playlistExpandable && !Audio542366_PlaylistManager.isSavingOrExpanding(this)) {
            // A save is skipped while the manager is already saving or expanding, so a second
            // write of the same file is not queued behind the first; an expansion already saves
            // when it finishes.
            savePlaylistToFile();
        }

        // stop cache state task
        if (cacheStateTask != null) {
            // cancel(true) may interrupt the worker thread; CacheStateTask checks isCancelled in
            // its loops and skips the adapter refresh once cancelled.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbind from the services and unregister receivers
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind still in flight. audioService itself is not cleared
            // here, only in onDestroy, so until then the old reference remains readable although
            // serviceBound is false.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use. hideRefreshAction collapses the progress
        // item and clears startProgressWhenReady, so a stopped screen does not resume the progress
        // by itself.
        titleView = null;
        seekBar = null;
        // Because startProgressWhenReady is cleared here, an expansion still running when the
        // screen returns shows progress again only if onCreate or another request calls
        // showRefreshAction.
        hideRefreshAction();
    }

    /**
     * onDestroy - perform any final cleanup before an activity is destroyed
     */
    @Override
    public void onDestroy() {
        // stop the track info task
        if (trackInfoTask != null) {
            // Stops the metadata fetch and forgets its item before the activity goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropped only here; onServiceDisconnected and onStop keep the reference.
        audioService = null;

        // always call this method
        super.onDestroy();
    }

    /**
     * onUserLeaveHint - called as part of the activity lifecycle when an activity is going into the background
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * onRetainCustomNonConfigurationInstance - Retain an object during a configuration change.
     * @return your retained object, or null
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the value
        // returned is the base class's.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * onSaveInstanceState - called before onStop() to save data in case the activity is destroyed
     * @param outState the Bundle used to save the data to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // always call this method
        super.onSaveInstanceState(outState);
        // The item is parcelled only while a fetch is pending; onCreate treats its presence as a
        // sign to load with maximum age 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog's scrollview, so a rotation keeps the
        // reader's place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key written here must be read back with the same spelling in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * onRestoreInstanceState - called to recreate the Bundle in case the activity was destroyed
     * @param savedInstanceState the Bundle that contains the prior state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call this method
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The manager reads the playlist published through setCurrentPlaylist and the resource ids in
     * the intent. The published list is built without fromResources, so it carries only title,
     * source, order, repeat mode and id, matching the resource build in onCreate. The expanded
     * list comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // send service request to expand the playlist
        Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542366_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio542366/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        // This call must happen before startService below, so the playlist is already published
        // when the manager handles the EXPAND request.
        Audio542366_PlaylistManager.setCurrentPlaylist(builder.build());

        // The same four arrays that onCreate passes to fromResources, so the expanded list uses
        // the same track data.
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542366_track_files);
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542366_track_titles);
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542366_track_descriptions);
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542366_track_types);

        // SAVE_AFTER_EXPANDING true lets the manager write the expanded list to the same JSON file
        // that loadPlaylist reads; this is why the PLAYLIST_EXPANDED branch does not call
        // savePlaylistToFile.
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", PLAYLIST_FILE + ".json");
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // showRefreshAction shows progress now, or remembers to do so once the options menu is
        // built.
        startService(svcRequest);
        showRefreshAction();
    }

    /**
     * refresh the recyclerview
     */
    private void refreshAdapter() {
        // Called whenever playlist is replaced. The adapter is created on the first call and given
        // the new list on later calls, so scroll state survives a list swap.
        if (recycler == null) {
            return;
        }

        // The adapter receives this activity both as its item click listener and as its context
        // menu listener.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542366);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, index 0 if nothing was saved.
        restoreListPosition();
        // Auto-play needs both the list and the service; if either is missing, autoPlayIndex and
        // pendingAutoPlay stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingRightPlaylist = playlist.isSameAs(servicePlaylist);
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a list already playing or paused here is not restarted. Example:
                // AutoPlayTrack 3 while the service is paused on another playlist calls
                // playTrack(3).
                if (audioService.isStopped() || (audioService.isPaused() && !playingRightPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // Reset whether or not a track started, so an AutoPlayTrack request fires at most
                // once.
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingRightPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingRightPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method returns
                // before resetting pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * onItemClick - event that the user has made a selection from the list
     * @param position the index of the item
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the local list and asks the service to play it. Nothing happens unless
     * the adapter returns an item for the index and audioService is non-null. recycler is used
     * without a null check, so onCreate must have run first.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        // The item comes from the adapter, which shows the same playlist, so the index refers to
        // the same track the service is told to play.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem aitem = null;
        if (adapter != null) {
            aitem = adapter.getItem(newTrackIndex);
        }
        // An index the adapter cannot resolve leaves only the local current index changed.
        if (aitem != null) {
            // make sure the service has the playlist
            if (audioService != null) {
                // The service gets the current local list before the play request, so TRACK_INDEX
                // refers to the same list the user tapped. startPosition 0 and autoStart false
                // start the chosen track from its beginning.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The play request goes through startService, so playback keeps running after this
                // screen unbinds in onStop.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio542366.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", newTrackIndex);
                startService(intent);

                // Forces setTitleText to look up the title view again on its next call.
                titleView = null;

                // If the binding was lost, rebinding with the play intent lets onServiceConnected
                // refresh the controls; otherwise the controls are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    /**
     * getPrefs - get this activity's preferences
     * @return android.content.SharedPreferences object for this activity
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while list position and player state
        // use getPreferences, which is keyed to the activity class.
        return getSharedPreferences("com.mivorio.dev844351.app978841.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * setRepeatMode - sets and saves the playback repeat mode
     * @param newMode the new RepeatMode
     * @param newStatus the new status string
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String newStatus) {
        // update the service and playlist
        if (audioService != null) {
            // The mode is pushed to the service and to the local list, which may be the same
            // object after onServiceConnected adopted the service's instance.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // update the icon
        applyRepeatIcon(newMode);

        // save the setting
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the next currentRepeatMode call, for example in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        // The options menu passes null and so shows no toast; the repeat indicator passes text,
        // which appears through the single reused toast.
        if (newStatus != null && newStatus.length() > 0) {
            showToast(newStatus);
        }
    }

    /**
     * setShuffleMode - sets and saves the playlist order
     * @param newMode the new PlaylistOrder
     * @param newStatus the new status string
     */
    private void setShuffleMode(Playlist.PlaylistOrder newMode, String newStatus) {
        // Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
        // changes the order field, leaving any restoring of the sequence to Playlist.
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.order = newMode;
            // shuffle is called only when entering SHUFFLE, so SEQUENTIAL never reshuffles.
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // check that the order is the same first
        if (servicePlaylist != null) {
            // The service's list gets the same order field even when it is a different playlist
            // from the local one.
            servicePlaylist.order = newMode;
            if (newMode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the very instance assigned to playlist, it was
                    // shuffled a few lines above; hasSameOrder is asked first, so a separate copy
                    // is reshuffled only when its order differs from the local list.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the icon
        applyShuffleIcon(newMode);

        // save the setting
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (newStatus != null && newStatus.length() > 0) {
            showToast(newStatus);
        }
    }

    /**
     * The preference wins when present. Because savedRepeatMode returns a value whenever getPrefs
     * yields preferences, with OFF as the default, the playlist, service and OFF fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Only a null from savedRepeatMode leads to the fallbacks below.
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as currentRepeatMode: the saved value first, then the local list, the
     * service, and finally SEQUENTIAL.
     */
    private PlaylistOrder currentShuffleMode() {
        PlaylistOrder result = savedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            } else if (audioService != null) {
                result = audioService.getPlaylistOrder();
            } else {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The stored text must be the name of a RepeatMode constant; valueOf throws
     * IllegalArgumentException for any other text, for example a name written before a constant
     * was renamed.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String text = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A missing key yields "OFF", which valueOf maps to RepeatMode.OFF.
            result = Playlist.RepeatMode.valueOf(text);
        }

        return result;
    }

    /**
     * Same scheme as savedRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.PlaylistOrder savedShuffleMode() {
        Playlist.PlaylistOrder result = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String text = sp.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            result = Playlist.PlaylistOrder.valueOf(text);
        }

        return result;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition; a missing entry scrolls
        // to row 0.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // scroll back to the saved list position
            int index = sp.getInt("listIndex", 0);
            // scrollToPosition only makes the row visible; it does not keep the row's exact pixel
            // offset from before.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores three values in one commit: the first fully visible row, and, when a list exists, the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first row that is completely on screen is chosen, so returning does not start
            // with a partly hidden row at the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list or a row taller than the view; 0 is saved instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Nothing in this class reads playerState and currentTrack back.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown in the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Reset on every menu build, so showRefreshAction and hideRefreshAction never act on an
        // item from an earlier menu.
        refreshMenuItem = null;
        // A progress request made before the menu existed, recorded in startProgressWhenReady, is
        // replayed here once the refresh item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the already populated menu; the false argument
        // goes to its onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry that matches the current mode each time the menu opens, so the
        // checks follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = null;
                // Any order other than SEQUENTIAL checks shuffle_mode_on.
                int id = currentShuffleMode() == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = null;
                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and any
                // other mode, including OFF, keeps repeat_mode_off.
                RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu clicks
     * @param item menu item selected
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Always shows the no_current_track toast and consumes the click.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The list position is saved first, so it is restored when the expanded list arrives
            // and refreshAdapter runs.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            // The shuffle cases break out of the switch instead of returning, so the result comes
            // from super.onOptionsItemSelected after the mode has been set.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;
            // Repeat changes are applied only when a playlist exists; otherwise the click falls
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // Stop goes to the service through startService; without a service the click is
            // consumed with no effect.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Share text comes from the service's now-playing text when it has a current track;
            // the no_track placeholder is left out, and a remote item's uri is appended after a
            // space. Example: now-playing "Song" on a remote item gives listening_to("Song")
            // followed by " " and the uri.
            case R.id.share:
                String shareText = "";
                // The service branch takes precedence whenever it has a current track, even if
                // that track is from another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    // The uri is appended even when no usable title was found, giving the bare
                    // uri.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Without the service, the local list's current item is described by
                    // buildNowPlayingText, but only when the list has a current index.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing was collected, the text falls back to listening_to with the app
                // name resolved from appNameResId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * False when the service or the local list is missing; otherwise isSameAs decides whether the
     * service's list is this one. The controls, the receivers and the seek bar use it to ignore
     * another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id and its action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected relies on this
        // pairing. An invalid position adds nothing.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // A null item gets the generic header and no info entry, but may still get the
                    // set-as and share entries.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs hasTelephony, so devices without a phone radio
                // never offer it.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * onContextItemSelected - called when an item from the an item's context menu is selected
     * @param item describes the selected menu item
     * @return false to allow normal context menu processing to proceed, true to consume it here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateContextMenu, not a resource id.
        int position = item.getItemId();
        // NO_POSITION (-1) belongs to menu items that did not come from onCreateContextMenu, so
        // they go to the base class.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6 opens the track info dialog for the row's item.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to decide how to fetch the metadata.
                        pendingTrackItem = aitem;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 share one flow: from API 23 the app first needs write-settings access
            // through the system screen, then storage permission, and only then setAudioAs runs
            // with the matching RingtoneManager type.
            case 1:
                // set as ringtone
                if (ringtoneEnabled) {
                    // Without write-settings access the code and position are parked and resumed
                    // in onActivityResult after the system screen returns.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                break;
            // Sharing a row describes that row's item, unlike the toolbar share, which describes
            // the service's current track.
            case 4:
                // share
                if (shareEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            // buildNowPlayingText already wraps its result in listening_to, so the
                            // empty-text fallback on the next line applies only if that format
                            // yields an empty string.
                            String shareText = buildNowPlayingText(aitem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateContextMenu, but they are still handled
            // here.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        // Only downloadable items that are not live streams can be downloaded;
                        // other rows do nothing.
                        if (aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones. PendingIntent.getService returns an existing token when the
                            // request code and the intent's action, data and component match,
                            // since extras are not compared, and flags 0 keeps that token's old
                            // extras.
                            final int requestId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = aitem.title;

                            // The PLAY intent carries the track index, playlist id, manager action
                            // prefix and title, so the service can start the right track once the
                            // download finishes.
                            Intent intent = new Intent("com.mivorio.dev844351.app978841.audio.action.PLAY", null, Audio542366.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_MANAGER_PREFIX", Audio542366_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev844351.app978841.extra.TITLE", title);
                            }

                            // A second PendingIntent, with its own request code, wraps a load
                            // request for the saved playlist file, so the service can ask the
                            // manager to reload the list before playing.
                            Intent loadIntent = Audio542366_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE + ".json");
                            intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio542366.this, IdGenerator.next(),
                                    loadIntent, 0));

                            // getService returns null only when no matching PendingIntent exists
                            // and creation is not requested; with flags 0 it is created, and the
                            // null check leads to the error toast.
                            PendingIntent notificationIntent = PendingIntent.getService(Audio542366.this, requestId, intent, 0);
                            if (notificationIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                                // queued through startService.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(aitem.uri, false, true, notificationIntent);
                                } else {
                                    // add the download request to the service queue
                                    Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    // The fallback intent carries the same uri and play intent, so
                                    // both paths lead to the same playback once the download
                                    // completes.
                                    svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", aitem.uri);
                                    svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY", true);
                                    svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY_INTENT", notificationIntent);

                                    startService(svcRequest);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio542366.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, directly on the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // download for later
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        if (aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(aitem.uri);
                            } else {
                                // add the download request to the service queue
                                Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", aitem.uri);
                                svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY", false);

                                startService(svcRequest);
                            }
                        }
                    }
                }
                break;
            // Group 13 cancels the row's download only when the cache service is bound; there is
            // no intent fallback.
            case 13:
                // mark for later
                if (playlist != null) {
                    // With the cache service unbound, this choice has no effect.
                    if (audioCacheService != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null) {
                            audioCacheService.cancelDownload(aitem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row through playTrack.
            case 14:
                // play now
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // stream and play
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service plays this list and the row is its current
            // track, so pausing another row does nothing.
            case 16:
                // pause
                if (audioService != null) {
                    // startPosition 0 and autoStart false are set on the service before the pause
                    // action is sent.
                    if (playlist != null && isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // Stop follows the same rule as pause: the service must be on this list and the row
            // must be the current track.
            case 17:
                // stop
                if (audioService != null) {
                    if (playlist != null && isPlayingThisPlaylist()) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // Rewind needs both the service and the list. The current row is rewound in the player
            // with seekTo(0); any row has its cached size reset to 0 when the cache service is
            // bound. The list is redrawn only when one of these happened.
            case 18:
                // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean shouldResetPos = false;
                    // For the current row of this playlist, playback restarts from the beginning.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        shouldResetPos = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        shouldResetPos = true;
                    }
                    // notifyDataSetChanged redraws every row, since only the affected row's
                    // position is known.
                    if (shouldResetPos) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                // remove download
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(position);
                    if (aitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(aitem.uri);
                        } else {
                            // add the delete request to the service queue
                            Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            svcRequest.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", aitem.uri);

                            startService(svcRequest);
                        }
                    }
                }
                break;
            // Groups not handled here go to the base class; every handled group returns true on
            // the next line, even when its checks did nothing.
            default:
                return super.onContextItemSelected(item);
        }
        // The click counts as consumed even when a branch's checks skipped the action.
        return true;
    }

    /**
     * Three outcomes: permission already granted runs setAudioAs now; permission missing with a
     * rationale to show opens a confirm dialog; permission missing otherwise asks at once. When
     * asking, the result arrives in onRequestPermissionsResult, which reads the pending fields set
     * above.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        // set this way early so it's not clobbered by a request callback
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        // WRITE_EXTERNAL_STORAGE is checked on every call, so a permission revoked in settings is
        // asked for again.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests showing a rationale, the request is made only after the user
            // confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it reads the
                                // pendingRequestCode field rather than the method's parameter.
                                ActivityCompat.requestPermissions(Audio542366.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button clear the pending
                                // request, so a later permission result cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of or tapping outside the dialog clears the same state as
                        // the negative button.
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // Requests directly with the code just received; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // getRingtoneTypeName expects one of these RingtoneManager types. Any other value
                // would make it throw.
                setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAudioAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the immediate path, so a later callback cannot repeat the action.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * One callback serves both buttons, and callers tell them apart by the which argument;
     * dismissing the dialog without a button goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * The permission result carries only the request code, so the row comes from
     * pendingTrackPosition. Example: a long press on row 4, then the alarm entry, stores position
     * 4 and code 3; granting then calls setAudioAs(4, TYPE_ALARM). The pending fields are cleared
     * for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, whether granted, denied or handled by super.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * asks the user to open the system screen that grants write settings access
     * @param requestCode the pending request code
     * @param position the pending track position
     */
    private void requestWriteSettingsAccess(int requestCode, int position) {
        // Stores the pending action first, so onActivityResult can resume it after the system
        // screen returns.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user allows
                        // this app to change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this data Uri must be the app's own package name, or the
                        // system page does not show this app's toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev844351.app978841"));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * continues a pending request when write settings access was granted
     * @param requestCode original request code
     * @param resultCode result code
     * @param data data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; access is checked again with canWriteSettings, and when
        // granted the parked action continues into the storage permission step.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes only when both pending values survived; a dialog that cleared them ends
                // the flow here.
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older versions the permission is granted
        // at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
            return Settings.System.canWrite(this);
        }
        // not required before M
        return true;
    }

    /**
     * True while the modeless info dialog is open. The OK button and cancelling set it back to
     * false, and it is saved across recreation so onPrepareDialog knows whether to fill the
     * restored dialog's views.
     */
    boolean showingTrackInfo;

    /**
     * Called from metadata listeners once a fetch succeeds, and directly when fetching is skipped.
     * It clears the task state at once, then on the main thread swaps the progress dialog for the
     * info dialog filled from audioItem and metadata.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // The work is posted even when already on the main thread, so dialog changes happen after
        // the current dialog callback returns.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both are
                    // never on screen together.
                    removeDialog(DIALOG_TRACK_INFO);

                    // metadata is compared with TrackMetadata.empty() by reference, not with
                    // equals; the else branch shows only the item's own title with no status text.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title is two lines apart from it. Example:
                        // item "Radio One" with song "Tune" gives "Radio One", a blank line, then
                        // "Tune", using the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline from streamStatus (any non-zero value
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Always emptied, so onPrepareDialog hides the artist, album and year sections
                    // for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds the modeless dialog only the first time;
                    // onPrepareDialog runs on every showDialog and copies the strings set above
                    // into its views.
                    showDialog(DIALOG_TRACK_INFO_MODELESS);
                    isLastBadHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Releases the finished fetch before the info dialog changes, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Only the saved scroll offset is reset, so the next prepared dialog opens at the top.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, with its view, by the next showDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO_MODELESS);
    }

    /**
     * True when uri is non-null and differs from the last failed stream. Example: lastBadHtml
     * equal to uri X gives false for X, so onPrepareDialog shows X's info without fetching. A null
     * uri also gives false.
     */
    private boolean isLastBadHtmlChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views without holding the dialog.
            case DIALOG_TRACK_INFO_MODELESS:
                // The view is inflated without a parent; the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling reset showingTrackInfo, so a
                                // closed dialog is not refilled or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog cancels the running fetch, forgets its item and
            // removes the dialog, so the next request builds a fresh one. With no task running,
            // cancelling leaves that state untouched.
            case DIALOG_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task there is nothing to stop, so the cancelled dialog
                        // is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Ids not handled here go to the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * checks whether the cached file with the given name exists
     */
    private boolean cacheFileExists(String fileName) {
        // False for a null or empty name or while the cache service is unbound, because only the
        // bound service can turn a cache file name into a path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player's state on
     * a background thread, returning whether any entry changed so onPostExecute can redraw the
     * list. It reads the activity's fields from that thread.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it immediately.
         */
        Audio542366 activity;

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean changed = false;

            // Without both a list and a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once per run, so every item in one pass is judged
                // under the same conditions.
                boolean useCachedFiles = NetworkState.canUseCachedFiles();
                boolean autoDownload = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // isSameAs decides whether the service's current item belongs to this list.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() becomes the
                    // current item, and the current-file check below compares against it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int fileCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentFile = item.isSameItem(currentItem);

                            // Items unknown to the cache are skipped for the cache checks but can
                            // still have their play state set below.
                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // An item marked available loses that flag when cached files may
                                // not be used or its file is gone. A DOWNLOADED item that is not
                                // available gets the flag back if its file is usable, and
                                // otherwise drops to NONE. Each of these counts as a change.
                                if (cacheItem.available) {
                                    boolean canUseLocal = false;
                                    if (useCachedFiles) {
                                        canUseLocal = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!canUseLocal) {
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Here a DOWNLOADED entry is always reported as changed,
                                    // whichever of the two outcomes applies.
                                    boolean canUseLocal = false;
                                    if (useCachedFiles) {
                                        canUseLocal = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (canUseLocal) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state was read before the updates above, so a status set a
                                // moment ago is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when the network allows automatic
                                // downloads, but only if downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // reset any item we're not playing to STOPPED status
                                    if (!isCurrentPlaylist || !isCurrentFile) {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's cache status follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // When the player is neither playing nor paused, the current
                                    // item is left as it is and not counted as changed.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; QUEUED downloads and
                    // play states are left as they are.
                    int fileCount = activity.playlist.size();
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (!activity.audioCacheService.hasItem(fileUri)) {
                                continue;
                            } else {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.available) {
                                    boolean canUseLocal = false;
                                    if (useCachedFiles) {
                                        canUseLocal = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!canUseLocal) {
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseLocal = false;
                                    if (useCachedFiles) {
                                        canUseLocal = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (canUseLocal) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                } else {

                }
            }
            // true makes onPostExecute redraw every row.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run never touches the adapter, even if it changed entries before
            // stopping.
            if (!isCancelled()) {
                if (changed && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_MODELESS:
                // The views are filled only while the info should be showing and the inflated view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title falls back to the track_has_no_title text rather than
                        // leaving the field blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text view; all three are
                    // shown when the text is non-empty and all three are GONE otherwise, so empty
                    // sections take no space.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // keep scrollview position
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll offset is restored only for a shown description, since
                            // the scroll view is looked up only in that case.
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the view has laid out the
                                // new text; scrolling before layout could not reach an offset
                                // beyond the old content height.
                                scrollview.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // The fetch starts here rather than in onCreateDialog, because onPrepareDialog
                // runs every time the progress dialog is shown.
                if (pendingTrackItem != null) {
                    final AudioItem aitem = pendingTrackItem;
                    if (aitem != null) {
                        // Three routes: a live stream uses MetadataLoadTask unless it failed last
                        // time, an asset reads its tags through AssetMetadataTask, and anything
                        // else uses RemoteMetadataTask.
                        if (aitem.type.isLiveStream()) {
                            // A stream that failed before skips the fetch and shows the dialog
                            // with empty metadata through showTrackInfo.
                            if (isLastBadHtmlChanged(aitem.uri)) {
                                pendingTrackItem = aitem;
                                TrackInfoTask.Listener l = new TrackInfoTask.Listener() {

                                    @Override
                                    public void onTrackInfoLoaded(final boolean result, String uri, final TrackMetadata metadata) {
                                        // Results for any other uri are ignored, so a late answer
                                        // from an earlier request cannot fill the current dialog.
                                        if (uri.equals(aitem.uri)) {
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (result) {
                                                            TrackMetadata useData = metadata != null ? metadata : TrackMetadata.empty();
                                                            showTrackInfo(aitem, useData);
                                                        } else {
                                                            // Remembering the failed stream makes the next info
                                                            // request for it skip the fetch.
                                                            lastBadHtml = aitem.uri;
                                                            removeDialog(DIALOG_TRACK_INFO);
                                                            Toast.makeText(Audio542366.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                removeDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    }
                                };

                                // The task is stored before execute, so cancelling the progress
                                // dialog can stop it.
                                MetadataLoadTask task = new MetadataLoadTask(l);
                                trackInfoTask = task;
                                task.execute(aitem.uri);
                            } else {
                                // Empty metadata gives a dialog with the item's title and
                                // description and no status text.
                                showTrackInfo(aitem, TrackMetadata.empty());
                            }
                        } else {
                            pendingTrackItem = aitem;
                            TrackInfoTask.Listener l = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfoLoaded(final boolean result, String uri, final TrackMetadata metadata) {
                                    if (uri.equals(aitem.uri)) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (result) {
                                                        TrackMetadata useData = metadata != null ? metadata : TrackMetadata.empty();
                                                        showTrackInfo(aitem, useData);
                                                    } else {
                                                        removeDialog(DIALOG_TRACK_INFO);
                                                        Toast.makeText(Audio542366.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            removeDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                }
                            };
                            // Assets are opened through AssetManager.openFd.
                            if (aitem.isAsset()) {
                                AssetMetadataTask task = new AssetMetadataTask(l, aitem.uri);
                                trackInfoTask = task;

                                try {
                                    String pathToUse = aitem.uri;
                                    // A non-empty playlist folder is prefixed. Example: folder
                                    // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                    if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                        pathToUse = playlist.folder + "/" + pathToUse;
                                    }
                                    // openFd throws an IOException for a missing asset or one
                                    // stored compressed in the package, which leads to the catch
                                    // below.
                                    task.execute(getAssets().openFd(pathToUse));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // On failure the task state is cleared and the dialog removal
                                    // and toast are posted, matching what a failed fetch does.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO);
                                                Toast.makeText(Audio542366.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Non-asset, non-live items are fetched by uri with
                                // RemoteMetadataTask.
                                RemoteMetadataTask task = new RemoteMetadataTask(l);
                                trackInfoTask = task;
                                task.execute(aitem.uri);
                            }
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO);
                                Toast.makeText(Audio542366.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The result gates both the ringtone context entry and the ringtone branch of setAudioAs.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * position is a playlist index. type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private void setAudioAs(int position, int type) {
        // The checks run in order, each with its own toast: storage mounted, a playlist, a valid
        // index, not a live stream, and telephony for ringtones. Only then is SetRingtoneService
        // started with the item, the playlist folder and the type, and its outcome comes back to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to copy, so the message names the requested type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds still work without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The folder goes with the item, since asset uris are relative to it.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message includes the type name, so type must be one of the three values
            // getRingtoneTypeName accepts.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * builds the name used for the ringtone type specified
     *
     * @param type RingtoneManager type one of TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM declared in RingtoneManager
     * @return the name used for the ringtone type specified
     */
    private String getRingtoneTypeName(int type) {
        // Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE have names; any other value reaches
        // the throw below.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and adds the uri for remote
     * items. Example: title "Song", no album, artist "Band" gives "Song (Band)". The result is
     * always wrapped in listening_to, so a null item yields that format with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty; the order is always album, then artist, then year, separated by ",
                // ".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                itemText = title;

                // Remote items get their uri after a space, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.uri;
                }
            } else {
                // Without a title, the uri alone is used if it is non-empty; otherwise the text
                // stays "".
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        // The format is applied in every case, including the empty-text case.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * passes a playlist from the playlist manager to the service, keeping the service's current track
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's list does not match the local one, its current track is
                // carried into the new list, provided both describe the same playlist.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // Lookup is by item first and then by uri. Example: the service plays X at
                    // index 2 of the old list while the expanded list holds X at 5, so the new
                    // list's index becomes 5.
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
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reflects whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset after handing over the list, as the other hand-offs in this
            // class do.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and told
     * apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev844351.app978841.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Turns service broadcasts into control updates, but only while the service plays this
     * screen's playlist; anything about another playlist is dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Dropping broadcasts for another playlist keeps the controls from showing its
            // progress or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.STATE");
                intent.getIntExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws on unknown
                // text, and a null name throws as well.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the position to
                    // 0:00 while the title changes to the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinkAndShowTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs updatePlaybackUi, which sets the seek bar's range, restarts the
                    // once-a-second progress updates and refreshes the title.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlinkAndShowTime();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already shows the no_track text.
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetBlinkAndShowTime();
                        // statusText still holds the last text set, so the no_track placeholder
                        // itself is kept.
                        String text = statusText;
                        if (text != null && !text.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        // noop
                }

                // Every state change redraws all rows, so per-row playing marks follow the
                // service. recycler is used without a null check here.
                RecyclerView.Adapter a = recycler.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; the value is in
                // the same units as getDuration, which set the bar's maximum, and TimeFormat turns
                // it into text.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev844351.app978841.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title currently shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // clear the text while the service is stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            } else if ("com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev844351.app978841.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title until the next title change; a null
                // message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Applies the manager's answers: a loaded or expanded list replaces playlist and is handed to
     * the service, a missing file starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED adopts the list from the file, re-applies the saved modes, syncs it
            // with the service, redraws and saves it back.
            if ("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // usingSavedPlaylist must be computed before playlist is replaced: it records
                // whether the service had no list or the old local one, which decides the
                // hand-over below.
                boolean usingSavedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before playlist is replaced, so the preference value or,
                // failing that, the old list's mode is applied to the new list.
                RepeatMode savedRepeat = currentRepeatMode();
                PlaylistOrder savedOrder = currentShuffleMode();
                Playlist serviceList = Audio542366_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist is read once; a null result leaves the screen unchanged.
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = savedRepeat;
                    playlist.order = savedOrder;
                    setPlaylistFromManager(playlist);
                    refreshAdapter();
                    // set the icons
                    applyShuffleIcon(currentShuffleMode());
                    applyRepeatIcon(currentRepeatMode());
                    // Saving at once writes the re-applied modes back to the file.
                    savePlaylistToFile();
                    // When the service was already on this list, or on none, it gets the new
                    // instance directly in addition to setPlaylistFromManager.
                    if (usingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused track of this list resumes blinking after the list swap.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one too old for the requested maximum age, so
                // the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the loaded path without saving, since the expand
                // request asked the manager to save, and it hides the progress even when no list
                // came back.
                boolean usingSavedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode savedRepeat = currentRepeatMode();
                PlaylistOrder savedOrder = currentShuffleMode();
                Playlist serviceList = Audio542366_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = savedRepeat;
                    playlist.order = savedOrder;
                    setPlaylistFromManager(playlist);
                    refreshAdapter();
                    // set the icons
                    applyShuffleIcon(currentShuffleMode());
                    applyRepeatIcon(currentRepeatMode());
                    // As in the loaded branch, the service receives the new instance when it was
                    // on this list or had none.
                    if (usingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise.
                String statusName = intent.getStringExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress
                    // started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * onClick - called when a view that has already been created is clicked
     * @param view the view clicked
     */
    @Override
    public void onClick(View view) {
        // Dispatches the control buttons wired in onCreate, identified by view id; each playback
        // command goes to the service through startService.
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands the local list to the service and plays its current index, or index 0 when no
        // list exists.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio542366.this, audioService.getClass());
                // playlist is allowed to be null here; only the index falls back to 0.
                intent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio542366.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio542366.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, previous and next are service commands; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio542366.this, audioService.getClass()));
            } else if (playlist != null) {
                // moving the selection in the UI only refreshes the list
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio542366.this, audioService.getClass()));
            } else if (playlist != null) {
                // moving the selection in the UI only refreshes the list
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and any other order, which it
            // treats as SHUFFLE.
            Playlist.PlaylistOrder currentMode = currentShuffleMode();
            if (currentMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode currentMode = currentRepeatMode();
            switch (currentMode) {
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
     * With the menu item available, its action view is expanded to show progress; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The collapse affects only an existing menu item, but the remembered request is always
     * dropped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Receives the bound AudioService and reconciles it with this screen. After the controls are
     * refreshed, the service's list and the local list are merged into one, and any pending
     * auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference is read immediately, so audioService is set before updatePlaybackUi
            // looks at it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // blink the time while this playlist is paused
            if (audioService != null) {
                // A track of this list that was paused before the screen opened starts blinking at
                // once.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // if there's a playlist waiting to be used, pass it to the service now
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list equal to ours is adopted as the local instance, so
                    // the adapter and the service share one object. An empty or missing service
                    // list receives ours. A non-empty service list for another playlist is left as
                    // it is.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)  {
                        // if the service holds the same playlist, use its instance
                        if (playlist.isSameAs(servicePlaylist)) {
                            // After this swap, shuffle and repeat changes through playlist also
                            // reach the service's list.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // use our playlist on the player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }

                    // if auto-play was requested, do it now
                    if (autoPlayIndex >= 0) {
                        // Deferred auto-play runs here once both the list and the service exist;
                        // both flags are then cleared so it fires once.
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // update indicator icons
            applyShuffleIcon(currentShuffleMode());
            // The icons are set from the saved modes after the hand-over.
            applyRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Refreshes the seek bar and current time from the service, then reschedules itself one second
     * later while the service is playing; it stops as soon as playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getCurrentPosition();
                    // -1 means the position is unknown, so the label shows 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormat.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    // The next update is posted on the seek bar itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; BlinkController decides
     * when the runs happen, and resetBlinkAndShowTime stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after each run, so visibility alternates.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service. The
     * seek bar is looked up again on each call, and the active branch applies only while the
     * service holds this screen's playlist.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without the service or while it holds another list, the controls fall back to the
            // idle state below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The seek bar's range is the track duration, so seek positions and broadcast
                    // positions share its units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or shows the no_track
                    // placeholder, so newer text from the service is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown and shows as 0:00; a duration of -1
                    // likewise shows 0:00.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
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

                    // The once-a-second updater is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call, so only the latest listener is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A user seek reaches the player only while this list is still the
                            // service's; the time label follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // setPlayPauseVisible again requires this list, so pause shows only for this
                // playlist's playback.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // The idle state clears everything, sets the no_track title and redraws the rows,
                // so no row keeps a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlinkAndShowTime();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read the playlist file. A file older than maxAgeMilliSecs is handled by
     * the manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // send service request to load the saved playlist
        Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.action.LOAD", null, Audio542366.this, Audio542366_PlaylistManager.class);
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", PLAYLIST_FILE + ".json");
        // onCreate sends one day or 0, and onRestart sends one day.
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(svcRequest);
    }

    /**
     * Publishes the current list to the manager and asks it to write the JSON file; the result
     * arrives as PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
     */
    private void savePlaylistToFile() {
        // send service request to save the playlist
        Intent svcRequest = new Intent("com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.action.SAVE", null, Audio542366.this, Audio542366_PlaylistManager.class);
        svcRequest.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", PLAYLIST_FILE + ".json");
        // The list is published before startService, so the manager saves this exact instance.
        Audio542366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcRequest);
    }

    private void setPlayPauseVisible(boolean playing) {
        // only show the pause button while this playlist is playing
        playing &= isPlayingThisPlaylist();
        // Exactly one of the two buttons is visible at a time: pause while this list is playing,
        // play otherwise.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active shuffle only tints the icon with primaryColor and keeps its drawable; SEQUENTIAL and
     * any other value reset the drawable and tint it with secondaryColor.
     */
    private void applyShuffleIcon(PlaylistOrder mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not set here, so the icon keeps whatever drawable it already
                // shows.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, with primaryColor for active modes and secondaryColor for OFF.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK changes the drawable itself, so the two active modes can be told
                // apart by shape.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One Toast is reused, so quick repeated clicks replace its text instead of queueing a stack
     * of toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // create the Toast if not already created           
            if (toast == null) {
                // Created once with empty text; showToast fills it before each show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total-time label is looked up once and cached; a layout without it makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * statusText is stored even when the title view is missing, so onSaveInstanceState and the
     * receivers see the latest text.
     */
    private void setTitleText(String text) {
        // Receivers compare statusText with the no_track text to decide whether to blank the
        // title.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Runs only once the current-time view has been looked up; before that the blinker is not
     * stopped.
     */
    private void resetBlinkAndShowTime() {
        // Stopping the blinker first keeps a pending run from hiding the label again right after
        // it is made visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
