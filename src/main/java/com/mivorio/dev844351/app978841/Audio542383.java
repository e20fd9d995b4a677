/*
 * Shows one audio playlist in a RecyclerView above a row of player controls and drives playback
 * through a bound AudioService that is also sent intents with startService. onCreate either builds
 * the playlist from four resource arrays or, when Playlist.isExpandable says so, asks
 * Audio542383_PlaylistManager to load or expand it; the result returns as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * onStop undoes both, and the connection callback reconciles this playlist with the one the
 * service already holds. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both playlist objects.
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
 * The activity is its own click listener for the control buttons and is passed three times to the
 * PlaylistAdapter it creates in refreshAdapter, as context, item-click listener and context-menu
 * listener.
 */
public class Audio542383 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it to put
     * the app name into the fallback "listening to" text when a track gives no text.
     */
    int appNameResId = -1;

    /**
     * Holds the last real swatch colour; it changes only when onToolbarSwatchReady receives
     * something other than -1.
     */
    private int swatchColor;

    /**
     * Static, so all instances of this activity share one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542383_activity_title);
    }

    /**
     * The override has an empty body and does not call super, so nothing from the base class
     * version runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private static boolean sInitialized = true;

    /** broadcast communication with the services **/
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so no cache reconciliation runs while the
     * activity is stopped.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * The trackInfo fields are the text shown by the track info dialog (id 2); all of them go into
     * the instance state and come back in onCreate so a rotated dialog shows the same content and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch started by onPrepareDialog for dialog 3; it is cleared when a
     * result or failure arrives and cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched; it is parcelled under "GettingTrackInfo", and a
     * non-null value after a restore marks the track info as still active in onCreate.
     */
    AudioItem pendingItem;

    /**
     * Set from Playlist.isExpandable or the saved state; when true the playlist goes through the
     * playlist manager, is saved in onStop and may be refreshed or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false; when it is true, onServiceConnected and refreshAdapter start
     * track 0 and clear it.
     */
    private boolean needsAutoStart;

    /** set while a configuration change is retaining the activity state, cleared on pause **/
    private boolean retainingConfig;

    /**
     * Both are created in onCreate; playTrack, the broadcast receivers and syncPlayerState call
     * recyclerView.getAdapter() without a null check on recyclerView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** used to show progress when refreshing **/
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then, and the value survives rotation through the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /** status text message, saved in instance state **/
    private String statusText;

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /** context menu and share options **/
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected void onToolbarSwatchReady(int swatch, int contrast) {
        // -1 is the no-swatch value; the controls bar keeps its colour in that case.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        // contrast is passed on even when there is no swatch; applyToolbarColors treats -1 as "use
        // the toolbar theme's text colour".
        applyToolbarColors(contrast);
    }

    /** service connections **/
    private int autoPlayTrack;
    private boolean serviceBound;
    /**
     * bindPending is set before bindService so a second onStart before the connection arrives does
     * not bind again; onStop unbinds when either flag is set.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service through serviceReference; the later
            // steps check audioService for null, so they tolerate get() returning null.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handover below, so if the service holds another playlist
            // the controls show the idle "no track" state.
            syncPlayerState();

            // When the service is paused on this playlist, the blinking of the time label started
            // by syncPlayerState is stopped so the paused position stays steady.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            // Three cases: the service has no or an empty playlist, and receives this one; it has
            // one that isSameAs this one, and this activity adopts the service's instance so both
            // share one current index and state; it has a different non-empty one, which is left
            // in place.
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0) {
                    if (playlist.isSameAs(oldList)) {
                        // Replacing the field and the adapter's list keeps row highlighting tied
                        // to the object the service advances.
                        playlist = oldList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over needsAutoStart; both are consumed here so a later
                // reconnection from onStart does not start playback again. Example: an intent with
                // AutoPlayTrack 3 plays index 3 and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoStart = false;
                } else {
                    if (needsAutoStart) {
                        playTrack(0);
                        needsAutoStart = false;
                    }
                }
            }
            // The indicators are redrawn after the handover because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * cacheService stays null until this connection is made; the download, delete and reset
     * handlers then fall back to starting AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // switchToFile is called before mergeCache, each with a fixed file name, every time
            // the connection is made.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCache("Audio542383_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any request held for the cache service is dropped along with the connection.
            pendingRequest = null;
        }
    };

    /** attached controls and indicators **/
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Holds the visibility to apply on the next blink step; it starts false, so the first step
     * hides the label.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each step flips the current-time label between visible and invisible; nothing
            // happens until currentTimeView has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second while the service is playing; it re-posts
     * itself on the seek bar, so it stops by itself when playback stops, the service reference is
     * gone or seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the label then shows
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with no Looper argument on the thread that builds the activity, so runnables posted
     * from the metadata task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /** track info dialog state **/
    boolean showingTrackInfo;
    /**
     * Uri of the last track whose info fetch failed; written from task callbacks and read by
     * isDifferentUrl, hence volatile. A live stream with this uri gets empty metadata at once
     * instead of another fetch.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    /** permissions request state variables **/
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * The stored preference wins; the playlist, the service and OFF are only consulted when
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: stored preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = loadShuffleMode();

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private SharedPreferences getModePreferences() {
        // One named file holds both modes, separate from getPreferences, which keeps the list
        // position and player state.
        return getSharedPreferences("com.mivorio.dev844351.app978841.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is written to the service and to the local playlist separately because they can be
     * different objects; commit writes synchronously. The menu path passes a null message and
     * stays silent, the indicator button passes text for a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is shuffled
     * only if its order differs from the local one, so when onServiceConnected made both the same
     * object it is not shuffled twice; with no local playlist it is always shuffled.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist target = audioService != null ? audioService.getPlaylist() : null;

        if (target != null) {
            target.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !target.hasSameOrder(playlist) : true)) {
                target.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name; with nothing stored it returns OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Like loadRepeatMode: the default SEQUENTIAL is returned when nothing is stored, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getModePreferences();

        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        return order;
    }

    /**
     * Scrolls to the index saved by saveListState, or to the top when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listItemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItemIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh; with no layout manager nothing is saved.
     */
    private void saveListState() {
        if (layoutManager == null) return;

        // Returns -1 when no row is fully visible, for example with an empty list, and that case
        // is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The player state name and current track index are stored alongside the list
                // position only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the layout and toolbar exist before the views below are
        // looked up.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542383_activity_title);

        // inflate the music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
        // id its own layout gives it.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // get references to player controls and indicators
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // RecyclerView must be used with a LayoutManager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // true if the track info dialog was showing or being prepared
        boolean trackInfoActive;
        // Restores what onSaveInstanceState wrote; the keys must stay identical on both sides,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was under way when the state was saved, which
            // counts as active track info.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put on the title view straight away so the controls do not
            // flash the default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        autoPlayTrack = -1;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, leaving auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoStart = false;
        
        // When the playlist manager is idle this activity builds or requests its own playlist;
        // when it is busy, the result arrives later through PlaylistManagerReceiver.
        if (!Audio542383_PlaylistManager.isLoadingOrExpanding(this)) {
            // the PlaylistManager holds no playlist, so we have to build a new one (if we can)
            // at first check if we need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542383_track_types, R.array.Audio542383_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. With no
                // track info involved the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms; while
                // track info is showing or being fetched it is 0.
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // we have all we need for an automatic playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Title, source, order, repeat mode and id are set the same way in expandPlaylist,
                // so both paths describe the playlist alike; the four resource arrays supply
                // files, titles, descriptions and types.
                builder.title = "Audio542383/playlist_4";
                builder = builder.fromResources(this, R.array.Audio542383_track_files, R.array.Audio542383_track_titles,
                        R.array.Audio542383_track_descriptions, R.array.Audio542383_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshAdapter also runs the auto-play check, though it can only start a track
                // once the service is bound.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed again; after a restore the values
            // read from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542383_track_types, R.array.Audio542383_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio542383_PlaylistManager.isExpanding(this)) {
                showRefreshItem();  // spinning wheel
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adParent);

        // get current screen orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // contrast colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adParent = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adParent);
    }

    /**
     * Defaults used until applyToolbarColors runs; primaryColor tints the active controls and
     * text, accentColor the inactive mode indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private void applyToolbarColors(int primaryColor) {
        // -1 selects the toolbar theme's primary text colour; if the theme attribute is missing
        // the previous primaryColor is kept.
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // accentColor falls back to primaryColor and becomes the theme's inactive variant of it
        // when the toolbar theme attribute exists.
        this.accentColor = this.primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when their mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    private static String getEventName() {
        // Produces "audio_event" by lower-casing the type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

      /** connect to AudioService **/
        playerType = PodcastPreferences.getPlaybackType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback later
        // sets serviceBound and clears nothing else, so bindPending stays set until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev844351.app978841.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
      /** register broadcast listeners **/
        IntentFilter broadcastFilter;
        // receiver for AudioService state
        if (audioServiceReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.broadcast.ERROR");
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach these receivers.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        // receiver for SetRingtoneService state
        if (ringtoneReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        // receiver for PlaylistManager state
        if (playlistReceiver == null) {
            broadcastFilter = new IntentFilter("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this can show the state of the
        // previously bound service before the new connection arrives.
        syncPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an expanded status re-runs the
        // expansion, and a saved one is reloaded with the 86,400,000 ms limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio542383_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // if the playlist was not updated recently, refresh it
                loadPlaylist(24*60*60*1000);    // refresh limit = 24 hours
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
        // The list position is saved on every pause so restoreListIndex can return to it after the
        // playlist is rebuilt.
        super.onPause();
        saveListState();
        // A configuration change sets this again in onRetainCustomNonConfigurationInstance after
        // the pause.
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // if the playlist is expandable and we haven't saved it recently, do so
        if (playlistExpandable && !Audio542383_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
      /** disconnect from the service and the broadcast listeners **/
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes setTrackTitle and syncPlayerState look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // Also resets startProgressWhenReady, so a stopped activity does not start the spinner
        // when its menu is next built.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the pending item dropped before super.onDestroy, so no result
        // is delivered for a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running; onCreate treats its presence
        // as active track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The intent targets the application context so the expansion does not depend on this
        // activity.
        Intent intent = new Intent("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542383_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio542383/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager receives an empty playlist with this screen's title, source, modes and id
        // before the service starts; the resource ids and file name go in the extras.
        Audio542383_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542383_track_files);
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542383_track_titles);
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542383_track_descriptions);
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542383_track_types);
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", "Audio542383_playlist.json");
        // With this flag the manager saves after expanding, which is why the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner is hidden again by the EXPANDED broadcast or an ERROR broadcast with
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as its listeners and afterwards only
        // given the new playlist, so its listeners and row layout stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542383));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the saved position after each playlist change.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A track is started only when the service is stopped, or paused on a different
                // playlist; if it is already playing or paused on this playlist nothing restarts,
                // but autoPlayTrack is still consumed. Example: service paused on the same
                // playlist, autoPlayTrack 2, so no playTrack and the field becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoStart = false;
            } else {
                if (needsAutoStart) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    needsAutoStart = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a position that is no longer in the adapter, are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves first so the highlighted row changes even if the
            // service is not available.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so nothing is sent to the service for an index the
        // adapter does not know.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if  (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so the TRACK_INDEX extra
            // refers to these items.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", index);
            // Sending the command with startService keeps the service running after onStop
            // unbinds.
            startService(intent);
            // Forces a fresh title lookup, so syncPlayerState replaces the old title with the new
            // now-playing text.
            titleView = null;
            // If the binding was lost, binding again with the same intent brings the connection
            // back; otherwise the controls are synced right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /** Options menu setup **/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its own icon when enabled and removed from the
        // menu when not.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // remove this menu item
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu shuffleMenu = miShuffle.getSubMenu();
            if (shuffleMenu != null) {
                // The radio entries are re-checked each time the menu opens so they reflect the
                // stored modes.
                int resourceId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem mi = shuffleMenu.findItem(resourceId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu repeatMenu = miRepeat.getSubMenu();
            if (repeatMenu != null) {
                int resourceId;

                switch (getRepeatMode()) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = repeatMenu.findItem(resourceId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Audio542383.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            // The repeat entries act only when a playlist exists; without one the base class gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else  handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else  handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else  handled = false;
                break;
            case R.id.share:
                String message = "";

                // With a current track in the service, the share text is its now-playing text
                // wrapped in the listening_to string, and remote items get their uri appended.
                // Example: text "Song" and a remote item give the wrapped "Song" followed by a
                // space and the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 &&
                            !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) message += ' ';
                        message += audioItem.uri;
                    }
                } else {
                    // Without a service track the local playlist's current item is used, with the
                    // same wording as the row share action.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        message = buildListeningText(audioItem);
                    }
                }
                // When nothing produced text, the share names the app instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist isSameAs this one; the receivers
        // and controls use it to ignore playback of other playlists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** List item handlers **/

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses the track index as its item id and the action as its group id, so
        // onContextItemSelected can recover both from one MenuItem.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIF_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids are the action key in onContextItemSelected; RINGTONE, NOTIF_SOUND and ALARM_SOUND
     * also serve as permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIF_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_BACKGROUND = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_STREAM_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_TRACK = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();

        // An item id of -1 is not one of the track entries built above, so it goes to the base
        // class.
        if (itemIndex != -1) { // user clicked an item in the list
            handled = true;
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound actions first need permission to write system settings; without it the
                    // settings screen is requested, and the storage step follows from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIF_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_NOTIF_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIF_SOUND, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
                        // for dialog 3 starts the actual fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM_SOUND, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                Intent sendIntent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so the
                        // platform does not treat two pending intents with equal intents as the
                        // same one.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // This play intent, wrapped in a PendingIntent, is what the download hands
                        // back for playback once it completes; it carries the track index,
                        // playlist id and manager prefix.
                        Intent playIntent = new Intent("com.mivorio.dev844351.app978841.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542383_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload the saved playlist file
                        // if it needs the playlist again.
                        Intent intent = Audio542383_PlaylistManager.createLoadIntent(this, "Audio542383_playlist.json");
                        playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise AudioCacheService is started with the same uri and
                            // autoplay data.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY_INTENT", pendingIntent);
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
            case MENU_GROUP_DOWNLOAD_BACKGROUND:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Background downloads carry no autoplay intent; the unbound path sends
                        // AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_REMOVE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev844351.app978841.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev844351.app978841.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_STREAM_TRACK:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop apply only to the track the service is playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean deleteFile = false;

                    // only stop the track if it is part of the current playlist
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        }
                        deleteFile = true;
                    } else {
                        // if the cache service exists, reset the cached item
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                            deleteFile = true;
                        }
                    }
                    // The list is redrawn only when something was reset, so row state shows the
                    // change.
                    if (deleteFile) {
                        // notify the UI of the resetting
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * The menu group serves as the permission request code; it and the track index are kept in
     * permissionRequestCode and permissionTrackIndex, and cleared after every outcome.
     */
    private void requestSoundPermission(int requestCode, int itemIndex) {
        // The action and track are stored before any dialog so the asynchronous answers can
        // complete the right request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and
            // requests the permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain the request to the user first
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(Audio542383.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the sound is set immediately and the pending
            // state cleared.
            switch (requestCode) {
                case MENU_GROUP_ALARM_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case MENU_GROUP_NOTIF_SOUND: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons; its which argument tells them apart, and dismissal by
     * back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group, which maps to a RingtoneManager type; the track
        // index comes from the stored field because the platform does not return it. An empty
        // grantResults array, as on an interrupted request, sets nothing.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIF_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every request code, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Kept until onActivityResult, which resumes the sound action once the settings screen
        // returns.
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen for this package so the user can grant
                                // write-settings access; its result arrives with
                                // REQUEST_CODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev844351.app978841"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Below API level 23 the permission is granted at install, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private boolean isDifferentUrl(String url) {
        // A null uri counts as not different, so it never starts a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Runs on the task's thread as well as the UI thread, so the fields are cleared here and
        // all dialog work is posted to the handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without metadata the dialog shows just the item title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes two line breaks below the item title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus picks the online text; listener counts and
                        // bitrate follow, each on its own line.
                        int resId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resId);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the item and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 on first use and runs onPrepareDialog each time,
                    // which fills the view from these fields.
                    showDialog(2);
                    isDifferentUrl(item.uri);
                }
            });
        }
    }

    /**
     * Releases the finished fetch before the info dialog changes, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void applyTrackInfo() {
        // Resets the info dialog's scroll offset so the next display starts at the top.
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, with its view, by the next showDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // Dialog 3 is the indeterminate wait shown while the metadata task runs.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with back stops the running task and drops the dialog; with
                        // no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text are shown together when its field is
            // non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;
                TextView titleView = trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (viewLine != null) viewLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // Live streams get stream metadata from MetadataLoadTask unless their uri is the
                // last one that failed, in which case empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isDifferentUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(boolean result, String uri, TrackMetadata shoutcast) {
                                if (result) showTrackInfo(item, shoutcast); else onFailed(uri);
                            }

                            // A failed live-stream fetch records the uri, drops the wait dialog
                            // and still opens the info dialog with the trackInfo fields as they
                            // stand.
                            public void onFailed(String message) {
                                lastBadHtml = item.uri;
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // shared by the asset and the remote metadata tasks
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        // On success the dialog shows the item's own title and description; on
                        // failure a toast appears instead.
                        public void onTrackInfoLoaded(boolean result, String uri, TrackMetadata metadata) {
                            if (result) showTrackInfo(item, TrackMetadata.empty()); else onFailure(getString(R.string.unable_to_get_track_info));
                        }

                        public void onFailure(final String message) {
                            lastBadHtml = item.uri;
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor, with the playlist folder in front
                    // when set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback, item.uri);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws a FileNotFoundException, an IOException, for missing
                            // or compressed assets; the catch below then removes the wait dialog
                            // and shows a toast.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The settings screen reports no verdict, so the permission is checked again; if
            // granted, the storage step runs with the stored action and track.
            if (canWriteSettings()) {
                // perform setting now that we have the permission
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Each refusal gets its own toast: no external storage, no playlist, no item at the index,
        // a live stream, or a ringtone on a device without phone service.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types handled above are valid; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** builds the "listening to" text for a track: title (artist, album, year) and the url if visible **/
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", artist "Band", album "Live", no year gives "Song (Band, Live)"; a
        // remote item then gets a space and its uri appended. With no title the uri alone is used,
        // and when nothing is available the empty string is returned without the wrapper.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /** handles the player control buttons **/
    @Override
    public void onClick(View v) {
        if (v == null) return;

        Intent intent;
        int viewId = v.getId();

        if (viewId == R.id.play) {
            // The service gets this playlist and a start position of 0, then a play intent for the
            // current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev844351.app978841.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track; otherwise
            // only the local cursor moves and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL marks this as a user step through the playlist, not an automatic advance.
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder order = getShuffleMode();
            // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // mode.
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * One toast is reused so quick taps replace its text instead of queuing several toasts.
     */
    private Toast statusToast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /** show refresh action view while the playlist is being expanded or refreshed **/
    private void showRefreshItem() {
        // Before the menu exists the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner when the item is available.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    private void setPlayButtonsVisible(boolean isPlaying) {
        // Pause is shown only while the service plays this playlist; playback of another playlist
        // still shows play here.
        boolean thisPlaylist = isPlaying && this.isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The action string is kept in message and the same variable is later reused for text
            // extras.
            String message = intent.getAction();
            boolean thisPlaylist = isPlayingThisPlaylist();

            // Every action is dropped unless the service is on this playlist, so another screen's
            // playback does not change these controls.
            if (!thisPlaylist) { // ignore broadcasts for other playlists
                return;
            }

            if ("com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED".equals(message)) {
                String state = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.STATE");
                intent.getIntExtra("com.mivorio.dev844351.app978841.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    // Stopped resets the seek bar and time, shows play, blinks the time, and
                    // clears the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-reads duration, position and title from the service, which also
                    // restarts the once-a-second progress updates.
                    case Playing:
                        syncPlayerState();
                        setPlayButtonsVisible(true);
                        startBlink();
                        break;

                    // Paused keeps the time label steadily visible instead of blinking.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                }
                // Every state change redraws the list so row state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED".equals(message)) {
                int seekPosition;

                // Position updates are skipped while seekBar is null, for example after onStop
                // until syncPlayerState looks it up again.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev844351.app978841.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(message)) {
                // the service has set the now playing text
                message = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the current title
                // is something other than no_track, the new text is replaced by an empty title.
                if (message != null && message.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev844351.app978841.broadcast.ERROR".equals(message)) {
                message = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String intentName = intent.getAction();

            if ("com.mivorio.dev844351.app978841.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
            } else if ("com.mivorio.dev844351.app978841.SetRingtoneService.ERROR".equals(intentName)) {
            }
        }
    }

    /**
     * Applies playlists the manager has loaded or expanded, asks for an expansion when nothing
     * could be loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String message = intent.getAction();

            if ("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(message)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or was on this
                // screen's playlist.
                boolean forceReplacement = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before replacement because getRepeatMode and getShuffleMode
                // can fall back to the playlist being replaced.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist loaded = Audio542383_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // new Playlist instance, need to apply shuffle mode
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    // The order matters: the service gets the playlist first, then refreshAdapter
                    // can auto-play against it, then the indicators and the saved file follow.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // forceReplacement implies audioService was non-null, so the service gets this
                    // playlist even where syncServicePlaylist returned without handing it over.
                    if (forceReplacement) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
                return;
            }
            // A playlist that could not be loaded is built by expansion instead.
            if ("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(message)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(message)) {
                boolean forceReplacement = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                // Same steps as the loaded case except saving, which the manager does itself after
                // expanding, and hiding the spinner.
                Playlist expanded = Audio542383_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // new Playlist instance, need to apply shuffle mode
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (forceReplacement) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if ("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(message)) {
                return;
            }
            if ("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.broadcast.ERROR".equals(message)) {
                message = intent.getStringExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS");

                if (message != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING affects this screen, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(message)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /** hands a new playlist to the audio service, keeping track of the current track where possible **/
    private void syncServicePlaylist(Playlist playlistNew) {
        // Both callers assign the field playlist before calling, so playlist and playlistNew are
        // the same object here.
        if (audioService != null && playlistNew != null) {
            Playlist playlistActive = audioService.getPlaylist();

            // With no playlist in the service the new one is handed over directly.
            if (playlistActive != null) {
                Playlist.syncState();
                // A service playlist that neither matches nor isSameAs the new one belongs to
                // other playback and is left alone.
                if (!playlistActive.matches(playlist)) {
                    if (!playlistActive.isSameAs(playlistNew)) {
                        return;
                    }
                    // try to preserve current track
                    int currentIndex = playlistActive.getCurrentIndex();

                    // The service's index is kept when the item at it is the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item, then by uri. Example: after a reorder the current track moves from
                    // index 2 to 5, and indexOf finds 5.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(playlistActive.getItem(currentIndex), audioService.getCurrentItem())) {
                        // the new playlist track is the wrong one, try to fix it
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlistNew.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // our track was not found in new list, try by url
                                currentIndex = playlistNew.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlistNew.isValidIndex(currentIndex)) {
                        playlistNew.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so rows show it
                // correctly.
                playlistNew.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistNew);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is empty; otherwise it checks the
        // file at the path the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * These setters look their views up on first use, so they work even when the views were not
     * found earlier.
     */
    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even without a view so it is saved in the instance state and restored
        // in onCreate.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink(){
        // Starts only after setCurrentTimeText has looked up currentTimeView; the label is made
        // visible at the start of each blink run.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int lastRotation = -1;

    /**
     * Brings the cache states of the playlist items in line with the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground dereferences this without a check, so it has to be assigned before
         * execute; the task reads the activity's playlist and services from the background thread.
         */
        Audio542383 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            AudioItem currentItem;
            int i, count;
            String url;
            CacheItem.CacheState cacheState;
            CacheItem cacheItem;
            boolean changed = false;
            Playlist activityList = activity.playlist;

            if (activityList != null && activity.cacheService != null) {
                // canUseCachedFiles decides whether cached files may be marked available,
                // canDownload whether queued items start downloading.
                boolean useWifi = NetworkState.canUseCachedFiles();
                boolean hasWifi = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // Without the service on this playlist the current item is AudioItem.empty(),
                    // so no row counts as the current one.
                    boolean thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (thisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            url = audioItem.uri;
                            boolean itemEquals = audioItem.isSameItem(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // An available entry loses its flag when cached files cannot be
                                // used or its file is gone; a DOWNLOADED entry becomes available
                                // again if its file exists, otherwise it drops back to NONE.
                                if (cacheItem.available) {
                                    if (!useWifi || !activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if (useWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                cacheState = cacheItem.state;
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !itemEquals)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (thisPlaylist && itemEquals) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only availability is reconciled; continue skips entries
                    // that need no change so changed stays accurate.
                    for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (!useWifi || !activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if (useWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
            
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to Boolean; the list is redrawn only for a finished, uncancelled
            // run that changed something.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updaters

    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and any other
            // value restore the shuffle icon with the accent tint.
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain repeat icon like
            // OFF and differs by the primaryColor tint set last.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Service state sync

    private void syncPlayerState() {
        // SeekBar
        this.seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up fresh on each call; nothing is updated if the layout has none.
        if (this.seekBar != null) {
            // When the service is missing or on another playlist the controls show the idle state:
            // disabled seek bar, zeroed times, no_track title and a blinking time.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayButtonsVisible(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                int duration;
                // The seek bar maximum is the track duration, so progress values are positions in
                // the same unit.
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached or
                    // the title is missing or no_track, so a status or error text already shown
                    // stays.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater while playing; progressUpdater re-posts
                    // itself until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled; the service seeks only while it is on this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && Audio542383.this.audioService != null) {
                            if (Audio542383.this.isPlayingThisPlaylist()) {
                                Audio542383.this.audioService.seekTo(progress);
                            }
                            Audio542383.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.setPlayButtonsVisible(this.audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.action.LOAD", null, this,
                Audio542383_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", "Audio542383_playlist.json");
        // The manager compares the saved file against this age in milliseconds; the outcome comes
        // back as a broadcast.
        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev844351.app978841.Audio542383.PlaylistManager.action.SAVE", null, this,
                Audio542383_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME", "Audio542383_playlist.json");
        // The playlist to save is handed to the manager through static state before the service
        // starts, since the intent carries only the file name.
        Audio542383_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

}
