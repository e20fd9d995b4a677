package com.mivorio.dev844351.app978841;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;

/**
 * The Audio542362 page: its playlist, loaded from the saved file or else expanded from the page's
 * track arrays and saved, through Audio542362_PlaylistManager. A tapped row shows that track's
 * info: the progress dialog (3) while a task reads it, then the info dialog (2), filled by the
 * Audio542362_TrackInfoResultListener, _TrackInfoCallback, _EmptyTrackInfoRunnable and
 * _TrackInfoErrorRunnable.
 */
public class Audio542362 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * The file in the app's storage that the playlist is loaded from and saved to.
     */
    private static final String PLAYLIST_FILE = "Audio542362_playlist.json";
    /**
     * Each extra key below is this prefix plus its name, for example the prefix followed by
     * FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev844351.app978841.PlaylistManager.extra.";

    /**
     * track info, set by the helpers and shown in dialog 2
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The raw answer of the last stream status request that failed.
     */
    volatile String lastBadHtml;
    private AsyncTask<?, ?, ?> trackInfoTask;
    private View trackInfoView;

    private final Handler handler = new Handler();
    private PlaylistAdapter adapter;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three registered actions arrive here, so any other action is LOADED or
            // EXPANDED, and the manager's current playlist is ready.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(Audio542362_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Shows the track info fields in dialog 2; a section without text is hidden.
     */
    private final Runnable trackInfoUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted before showDialog(2) builds trackInfoView, so it runs after
            // the view exists. Once the dialog is dismissed it writes nothing.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
                showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
                showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
                showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
                showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
                showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio542366);
        recycler.setAdapter(adapter);

        String prefix = Audio542362_PlaylistManager.getPrefix();
        IntentFilter intentFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it. The
        // loaders add it to their broadcasts.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the reply to the load cannot
        // arrive before there is a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, intentFilter);
        // The saved playlist, of any age; without one, PLAYLIST_NOT_LOADED has it expanded.
        startService(Audio542362_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the task cancelled before super, so no broadcast or
        // result reaches the destroyed page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The manager expands its current playlist, here an empty one with the page's id, from the
     * track arrays, and saves the result.
     */
    private void expandPlaylist() {
        // The empty playlist carries the page's class name as its id. It has to be current before
        // EXPAND, because the manager fills that playlist.
        Audio542362_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(getClass().getName(), "Audio542362/playlist").build());
        Intent svcRequest = new Intent(Audio542362_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio542362_PlaylistManager.class);
        svcRequest.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542362_track_files);
        svcRequest.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542362_track_titles);
        svcRequest.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542362_track_descriptions);
        svcRequest.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542362_track_types);
        svcRequest.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded playlist is saved to PLAYLIST_FILE, so the next onCreate loads it and does
        // not expand again.
        svcRequest.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(svcRequest);
    }

    /**
     * A tapped row shows its track info: a live stream's status, or the tag of a file.
     */
    @Override
    public void onItemClick(int position) {
        AudioItem item = adapter.getItem(position);
        // Dialog 3 is shown before the task starts, and each result path removes it.
        showDialog(3);
        if (item.type.isLiveStream()) {
            trackInfoTask = new MetadataLoadTask(new Audio542362_TrackInfoResultListener(this, item)).execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // openFd throws for a missing asset or one stored compressed. The error runnable
                // then closes dialog 3 at once.
                trackInfoTask = new AssetMetadataTask(new Audio542362_TrackInfoCallback(this, item), new Audio542362_EmptyTrackInfoRunnable(this, item), new Audio542362_TrackInfoErrorRunnable(this))
                        .execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                new Audio542362_TrackInfoErrorRunnable(this).run();
            }
        } else {
            // Any item that is neither a live stream nor an asset has its tag read from its uri.
            trackInfoTask = new RemoteMetadataTask(new Audio542362_TrackInfoCallback(this, item), new Audio542362_EmptyTrackInfoRunnable(this, item), new Audio542362_TrackInfoErrorRunnable(this))
                    .execute(item.uri);
        }
    }

    /**
     * No context menu: a tap shows a row's track info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
    }

    /**
     * The stream's status in dialog 2, in the steps of Audio542362_TrackInfoCallback; metadata is
     * TrackMetadata.empty() when the status could not be read.
     */
    void onFinishLoadingShoutcastTrackInfo(AudioItem item, TrackMetadata metadata) {
        removeDialog(3);
        cancelStartIndeterminateProgress();
        String lineSeparator = System.getProperty("line.separator");
        // Example: title "Radio" and song "Hit" give "Radio", a blank line, then "Hit". An empty
        // song title leaves only the item's title.
        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The comparison is by identity, so only the shared empty instance hides the status
        // section. Any nonzero streamStatus counts as online.
        trackInfoShoutcast = metadata == TrackMetadata.empty() ? "" :
                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        trackInfoDescription = item.description;
        prepareTrackInfoDialog();
        showingTrackInfo = true;
        startUpdatingShowingTrackInfo();
        // showDialog creates dialog 2 and trackInfoView synchronously, and the updater posted
        // above fills them on the next message.
        showDialog(2);
    }

    /**
     * The task behind the progress dialog has finished: cancelling the dialog has nothing left to
     * stop.
     */
    void cancelStartIndeterminateProgress() {
        trackInfoTask = null;
    }

    /**
     * The info dialog is made again, with its view, by the next showDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The info dialog is filled once the showDialog that follows has made it.
     */
    void startUpdatingShowingTrackInfo() {
        handler.post(trackInfoUpdater);
    }

    private void showSection(String text, int headingId, int lineId, int textId) {
        // A null or empty text hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id other than 3 builds the info dialog.
        if (id == 3) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the task, so no result shows.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                }
            });
            return pd;
        }
        // A new view is inflated each time the dialog is built, and the updater writes into the
        // newest one.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // After dismissal the updater leaves the view alone until the next result
                        // sets the flag again.
                        showingTrackInfo = false;
                    }
                }).create();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * No parent page exists.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542362_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The page has no controls to colour.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int titleTextColor) {
    }
}
