/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback, caching, sharing
 * and ringtone assignment for it through bound services and local broadcasts. onCreate either asks
 * the playlist manager service to load or expand the list, or builds it straight from resource
 * arrays. onStart binds the playback and cache services and registers three broadcast receivers;
 * onStop saves the list, unbinds the services and unregisters the receivers. The playlist field is
 * the shared state: the manager's broadcasts replace it, the playback service connection may swap
 * in the service's own instance, and the button, menu and context-menu handlers all read it.
 * Setting a ringtone first needs the system write-settings grant, then the storage permission, and
 * the work is then handed to a separate service.
 */
package com.calrovio.minionringtones;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the select and
 * context-menu listener given to the TrackListAdapter. One instance therefore owns the displayed
 * list, the references to both services and the pending ringtone request, and every callback below
 * works on those same fields.
 */
public class Audio408595 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectListener, TrackListAdapter.OnTrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five playback service actions and unregistered in onStop. It
     * ignores all of them while the service is playing some other playlist, so positions, state
     * changes or errors from another list never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            /*
                * Only react to updates while the service is playing the playlist shown here.
                * */
            String intentAction;
            intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                // A state change redraws the whole list, so the adapter can repaint the per-track
                // play indicators from the shared playlist.
                if ("com.example.minionringtones.broadcast.STATE_CHANGED".equals(intentAction)) {
                    intent.getStringExtra("com.example.minionringtones.extra.STATE");
                    intent.getIntExtra("com.example.minionringtones.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    // The adapter is null until refreshPlaylistView has attached one, for example
                    // while the playlist is still being loaded by the manager service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.minionringtones.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position is applied only while a seek bar is set. The time text follows
                    // the same position.
                    if (seekBar != null) {
                        // A missing extra is read as 0, which moves the bar to the start and shows
                        // the formatted zero time.
                        int seekPos = intent.getIntExtra("com.example.minionringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        String text = TimeFormatter.format(seekPos);
                        // The time view is looked up lazily and cached in the field, so later
                        // updates skip findViewById.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(text);
                        }
                    }
                }
                else if ("com.example.minionringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(intentAction)) {
                }
                else if ("com.example.minionringtones.broadcast.TRACK_CHANGED".equals(intentAction)) {
                }
                else if ("com.example.minionringtones.broadcast.ERROR".equals(intentAction)) {
                    // The error replaces the title text through setStatusText, which also keeps it
                    // in statusText so the message survives recreation of the activity.
                    String error = intent.getStringExtra("com.example.minionringtones.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction;
            intentAction = intent.getAction();
            if (!"com.example.minionringtones.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.example.minionringtones.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylist. The resulting playlist is read from
     * the manager's static holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode currentRepeatMode;
            String action = intent.getAction();
            boolean playNow;
            if ("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow must be computed before the playlist field is replaced below, because it
                // compares the service's list with the list shown so far. It is true when the
                // service has no list yet or already plays this one, and false without a bound
                // service.
                playNow = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes are read before the swap, so the user's current choices
                // overwrite whatever the loaded file carried.
                currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio408595_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // From here on the manager's instance is the displayed list, and it carries
                    // the modes read above.
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Order matters: the service gets the new list first, keeping its track
                    // position, then the adapter is refreshed, then the loaded list is written
                    // back to the JSON file.
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Only when the service was idle or already on this list is the list handed
                    // over again and player type 1 selected, so playback of a different list is
                    // not taken over.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
            }
            else if ("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved list the playlist is rebuilt from the resource arrays.
                // The EXPANDED broadcast that follows takes the branch below.
                expandPlaylist();
            }
            else if ("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, except that there is no savePlaylist call:
                // expandPlaylist already asked the manager to save after expanding.
                playNow = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio408595_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setPlaylistFromService(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
                // Ends the refresh indicator that expandPlaylist started, whether or not a
                // playlist came back.
                stopRefreshIndicator();
            }
            else if ("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the indicator; load and save errors leave the
                // screen as it is.
                String statusString = intent.getStringExtra("com.examplevendor.minionringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws IllegalArgumentException.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusString);
                    switch (currentStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Checks the cache state of every playlist item against the files on storage and the player state. */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and service fields directly from its worker thread.
         */
        Audio408595 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean refreshUI = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since only the existence of cached files is
                // checked.
                boolean externalReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Network availability decides below whether queued downloads are started in this
                // pass.
                boolean networkAvailable = NetworkChecker.isConnected();

                // Two loops follow. With the playback service bound, the file checks are combined
                // with play-state updates; without it, only the file checks run.
                if (owner.audioService != null)
                {
                    /*
                        * Get the current item of the playlist the audio service is playing,
                        * if it is the same one as the one being displayed.
                        */
                    boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in, and the isPlayingList
                    // checks further down keep any item of this list from being treated as the
                    // current one.
                    AudioItem newAudioItem = isPlayingList
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = owner.playlist.size();
                    // isCancelled is tested on each iteration, so the cancel(true) from onStop
                    // ends the loop part way through a long list.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean nowPlaying = false;
                            String mediaUri = audioItem.uri;
                            if (newAudioItem != null && audioItem.uri != null && newAudioItem.uri != null) {
                            /*
                                * Only compare on base URI when deciding whether this is the
                                * currently playing item.
                                */
                                String currentBaseUri = AudioItem.getBaseUri(audioItem.uri);
                                String cacheBaseUri = AudioItem.getBaseUri(newAudioItem.uri);
                                // The comparison goes through AudioItem.getBaseUri on both sides
                                // and ignores letter case, rather than comparing the full URIs.
                                nowPlaying = currentBaseUri.equalsIgnoreCase(cacheBaseUri);
                            }
                            if (owner.audioCacheService.contains(mediaUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(mediaUri);
                                // A merged entry whose file is missing, or whose storage cannot be
                                // read, is marked not downloaded so it no longer claims a local
                                // copy.
                                if (cacheItem.merged) {
                                    boolean mergedFileFound = externalReadable && Audio408595.isCachedFileAvailable(owner, cacheItem.fileName);
                                    if (!mergedFileFound) {
                                        owner.audioCacheService.setDownloaded(mediaUri, false);
                                        refreshUI = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    boolean cachedFileFound = externalReadable && Audio408595.isCachedFileAvailable(owner, cacheItem.fileName);
                                    if (cachedFileFound) {
                                        owner.audioCacheService.setDownloaded(mediaUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(mediaUri, CacheItem.State.NONE);
                                    }
                                    refreshUI = true;
                                }
                                /* Start queued downloads once the network is available */
                                CacheItem.State status = cacheItem.status;
                                // A queued entry starts downloading only when the network is up
                                // and the item is downloadable and not a live stream. Otherwise it
                                // stays queued for a later pass.
                                if (networkAvailable && status == CacheItem.State.QUEUED) {
                                    boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                    if (canDownload) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!isPlayingList || !nowPlaying)) {
                                    /*
                                        * The item is marked as playing or streaming but is not
                                        * the one being played. Mark it as stopped.
                                        */
                                    owner.audioCacheService.setStatus(mediaUri, CacheItem.State.STOPPED);
                                    refreshUI = true;
                                }
                            }
                            /*
                                * Keep the cache service aware of the playback state.
                                */
                            if (isPlayingList && nowPlaying) {
                                AudioCacheService service = owner.audioCacheService;
                                CacheItem.State newState;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ?
                                            CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setStatus(mediaUri, newState);
                                refreshUI = true;
                            }
                        }
                    }
                }
                else {
                    // No playback service: only the merged and DOWNLOADED file checks run. No play
                    // state changes and no queued downloads are started.
                    int playlistCount = owner.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;
                            if (owner.audioCacheService.contains(mediaUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(mediaUri);
                                if (cacheItem.merged) {
                                    boolean mergedFileFound = externalReadable && Audio408595.isCachedFileAvailable(owner, cacheItem.fileName);
                                    if (!mergedFileFound) {
                                        owner.audioCacheService.setDownloaded(mediaUri, false);
                                        refreshUI = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    boolean cachedFileFound = externalReadable && Audio408595.isCachedFileAvailable(owner, cacheItem.fileName);
                                    if (cachedFileFound) {
                                        owner.audioCacheService.setDownloaded(mediaUri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(mediaUri, CacheItem.State.NONE);
                                    }
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshUI;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstRun = true;

    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * the menu is built and when the refresh action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh started before the menu existed, so onCreateOptionsMenu can start the
     * indicator once refreshMenuItem is known.
     */
    private boolean progressRunning;
    /**
     * Chooses between loading the playlist through the manager service and building it from
     * resources. It also decides whether onStop saves the list and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is during a
     * configuration-change teardown. onDestroy and onUserLeaveHint keep playback running while it
     * is set.
     */
    private boolean retainingConfig;

    /**
     * Last status or error text shown in the title view, restored in onCreate.
     */
    private String statusText;

    /* This is initialized in onToolbarSwatchReady */
    private int toolbarColor;

    /** Dynamically created dialog showing track information. */
    private View trackInfoView;

    /** True if showing the track information dialog. */
    boolean showingTrackInfo;

    /** Scroll position to restore after restoring the track information dialog. */
    int trackInfoScrollY;

    /**
     * The texts shown in the track information dialog. showTrackInfoDialog fills them,
     * onPrepareDialog hides each row whose text is empty, and all of them are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The track whose information is being fetched. */
    AudioItem pendingTrack;

    /** The current task used to get track metadata. */
    TrackInfoTask metadataTask;

    /**
     * Keeps track of last played track so the track information task won't keep looping and generating errors
     * while the music stream has errors.
     */
    volatile String lastBadHtml;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when the class is not listed, and it picks the title used by the share fallbacks.
     */
    int activityIndex = -1;
    /**
     * The displayed playlist. The service connection may replace it with the service's own
     * instance when both describe the same list; after that, both sides change the same object.
     */
    private Playlist playlist;
    /**
     * Kept so the list position can be saved from it and restored into it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the first track once both the playlist and the playback service are
     * present. It is cleared by whichever of the service connection or refreshPlaylistView acts on
     * it.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent. It is consumed once, by the service connection
     * or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The pending ringtone request: a type code 1, 2 or 3 and a track index, both -1 when nothing
     * is pending. They outlive the permission dialogs and the settings screen, so the request can
     * continue afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so quick repeat-mode changes replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null while its receiver is registered. onStart registers those
     * that are null, and onStop unregisters them and sets the fields back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gate the context-menu items and the share action in the options menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int lastRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Shared by all instances, since it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private TextView titleView;

    /**
     * Receives the playback service. Once it arrives, the connection reconciles the service's
     * playlist with the displayed one and then honours a pending auto-play request.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            Audio408595.this.audioService
                    = (AudioService) ((LocalBinder) boundService).serviceRef.get();
            serviceBound = true;
            // With no playlist yet, because it is still loading, nothing is reconciled; the
            // playlist manager broadcast hands the list over later.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // If the service already has a non-empty list that is the same list, the service's
                // instance is adopted so both share track position and state; a different list is
                // left playing untouched. An empty or missing list is replaced by the displayed
                // one.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        /* This is the same playlist, so take the service's instance */
                        playlist = p;
                        // Player type 1 marks this screen's player as the active one, and
                        // auto-play is switched off so the service does not start a track on its
                        // own.
                        audioService.activePlayerType = 1;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over autoPlayFirst. Both are
                // cleared, so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            /* This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed. */
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and merges an older
     * per-activity cache file if one exists. It then starts a CacheRefreshTask to reconcile the
     * entries with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService
                    = (AudioCacheService) ((LocalBinder) boundService).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            String newCache = "audio_cache.dat";
            if (newCache.length() > 0) {
                // With a map loaded for another file, that map is stored and saved under its own
                // name before switching. With no file selected yet, the new one is selected
                // directly.
                if (service.cacheMap != null) {
                    if (!newCache.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.selectFile(newCache, true);
                        }
                        else {
                            /* Persist the previous cache before switching to another one. */
                            AudioCacheService.putCache(service.currentFileName, service.cacheMap);
                            service.requestSave(service.currentFileName);
                            service.selectFile(newCache, false);
                        }
                    }
                }
                else {
                    service.selectFile(newCache, false);
                }
            }

            service = audioCacheService;
            String legacyName = "Audio408595_cache.dat";
            // The legacy file is merged only when it exists and is not the file already in use.
            // The loader service is asked to merge it and then delete it.
            if (legacyName.length() > 0
                    && !AudioCacheService.isNotFound(service, legacyName)
                    && !legacyName.equals(service.currentFileName)) {
                /*
                 * There's a legacy items file that needs to be merged into the current one.
                 */
                Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                loadIntent.putExtra("com.calrovio.minionringtones.extra.FILENAME", legacyName);
                loadIntent.putExtra("com.calrovio.minionringtones.extra.MERGE_AND_DELETE", true);
                service.startService(loadIntent);
            }
            // A new task is started on each connection; onStop cancels it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.owner = Audio408595.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    private AudioCacheController pendingTask;

    /** This is used to blink the current time display. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the time view alternates
            // between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** A runnable used to post UI updates for the seek bar and current time when they've changed. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a bound service there is nothing to show, and the updater does not
            // reschedule itself.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // A position of -1 resets the bar and shows "0:00" instead of a formatted time.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    String text = TimeFormatter.format(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(text);
                    }
                }
                else {
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Reposts itself every second while the service is playing, so the updates stop by
                // themselves after a pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the artist, album and year are added in
     * parentheses as available: title "Rain", artist "Lo" and year "2001" give "Rain (Lo, 2001)".
     * A web link appends a space and the URI. Without a title the URI alone is used. The result is
     * wrapped in the listening_to string, also for a null item.
     */
    private String formatNowPlaying(AudioItem aItem) {
        String desc = "";
    /*
        * Try to build a descriptive text for the track.
        * This varies based on what's available.
        */
        if (aItem != null) {
            String shoutcastTitle = aItem.title;
            if (shoutcastTitle != null && shoutcastTitle.length() > 0) {
                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                desc = shoutcastTitle;
                // Artist, album and year are joined by ", " in that order, and absent parts are
                // skipped. For example album "Blue" alone gives "Rain (Blue)".
                if (foundArtist || foundAlbum || foundYear) {
                    desc = shoutcastTitle + " (";
                    if (foundArtist) {
                        desc += artist;
                        if (foundAlbum) {
                            desc += ", " + album;
                        }
                        if (foundYear) {
                            desc +=  ", " + year;
                        }
                    }
                    else if (foundAlbum) {
                        desc += album;
                        if (foundYear) {
                            desc +=  ", " + year;
                        }
                    }
                    else if (foundYear) {
                        desc +=  year;
                    }
                    desc += ")";
                }
                if (aItem.hasWebLink()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += aItem.uri;
                }
            }
            else if (!(aItem.uri == null || aItem.uri.length() <= 0)) {
                desc = aItem.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * ringtoneType here is the menu's type code 1, 2 or 3, not a RingtoneManager constant. The
     * pending fields are stored first so the request can resume after the permission flow, and the
     * same code doubles as the permission request code that onRequestPermissionsResult switches
     * on.
     */
    private void setRingtoneWithPermission(int ringtoneType, int pos)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = pos;
        int permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED)
        {
            /*
            * Check whether we prompted the user before and they denied.
            * If so, explain in a dialog and then request again.
            * */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showPermissionDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio408595.this,
                                                new String[]
                                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    /* User declined: clear the pending request. */
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                return;
                            }
                        }
                        },
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            /* User declined: clear the pending request. */
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        });
                    return;
                }
            /* Storage permission has not been granted yet. Request it directly. */
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType
            );
            return;
        }
        /* Write storage permission has already been granted. Go ahead and set the ringtone */
        switch (ringtoneType) {
            case 1:
                setRingtoneForTrack(pos,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(pos,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(pos,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request has been handed on, so nothing remains pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists under
     * the service's cache path. A null or empty name gives false.
     */
    private static boolean isCachedFileAvailable(Audio408595 owner, String cacheFileName) {
        return owner.audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(owner.audioCacheService.getCachePath(cacheFileName)).exists();
    }

    /**
     * Sends a LOAD request for the saved JSON file to the playlist manager service, with the
     * maximum age accepted for it. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.LOAD", null, this,
                Audio408595_PlaylistManager.class);
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", "Audio408595_playlist.json");
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track information fields and shows dialog 2. The task and pending track are
     * cleared first so the fetch counts as finished, and the rest is posted to the handler so it
     * runs on the main thread whichever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem aItem, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                /*
                    * Remove the progress dialog in case it's showing.
                    * */
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // Only real metadata adds the stream title under the track title, separated by
                    // a blank line, and a statistics block of status, current listeners, peak,
                    // maximum and bitrate, one per line. The shared empty instance counts as no
                    // metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            title = aItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        }
                        else {
                            title = aItem.title;
                        }
                        // A non-zero status is shown as online and zero as offline.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate));
                    }
                    else {
                        title = aItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;

                    // New information starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog each time,
                    // which copies the fields above into the views.
                    showDialog(2);

                    isNewBadHtml(aItem.uri);
                }
            });
        }
    }

    /** Steps of the track info callbacks, as showTrackInfoDialog takes them. */
    void clearMetadataTask() {
        metadataTask = null;
    }

    void clearPendingTrack() {
        pendingTrack = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the saved preference that
     * getRepeatMode reads, then shows toastText when it is non-empty. The options menu passes null
     * to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.example.minionringtones.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                /* Save the repeat mode preference */
                editor.putString("REPEAT_MODE", mode.name());
                // The preference file name and key match the ones getRepeatMode reads, so the next
                // read returns this mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Shows a message with OK and Cancel buttons. The click listener receives BUTTON_POSITIVE or
     * BUTTON_NEGATIVE, and dismissing with back or outside the dialog reaches cancelListener
     * instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, acceptListener);
        /* The cancel button uses the same listener as the accept button */
        builder.setNegativeButton(android.R.string.cancel, acceptListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when html is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
     * URI gives true; the same URI as lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNewHtml = true;
        }
        return isNewHtml;
    }

    /**
     * Asks for the system write-settings grant before a ringtone can be set. On OK the settings
     * screen for this package opens, and onActivityResult with code 50 resumes the stored request
     * through setRingtoneWithPermission. Declining clears the request.
     */
    private void requestWriteSettingsThen(int ringtoneType, int pos) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* The result comes back in onActivityResult with request code 50. */
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                Audio408595.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                /* User declined: clear the pending request. */
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        /* User declined: clear the pending request. */
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Keeps the text for instance-state saving and shows it in the title view. The view is looked
     * up again whenever playTrackAt or onStop has dropped the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service. If the service is playing a different
     * playlist with the same source, the current track position is carried over to the new one.
     * @param newPlaylist  The new playlist to give to the audio service.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                // hasSameData is true when the service holds the displayed object itself, or a
                // playlist equal to it field by field. Then no track position needs carrying over.
                boolean hasSameData = p == this.playlist;
                if (!hasSameData && this.playlist instanceof Playlist) {
                    Playlist op = this.playlist;
                    hasSameData = ObjectUtils.areEqual(p.source, op.source)
                        && ObjectUtils.areEqual(p.id, op.id)
                        && ObjectUtils.areEqual(p.origin, op.origin)
                        && ObjectUtils.areEqual(p.folder, op.folder)
                        && ObjectUtils.areEqual(p.shuffleMode, op.shuffleMode)
                        && ObjectUtils.areEqual(p.title, op.title)
                        && ObjectUtils.areEqual(p.repeatMode, op.repeatMode)
                        && ObjectUtils.areEqual(p.extras, op.extras)
                        && ObjectUtils.areEqual(p.items, op.items)
                        && ObjectUtils.areEqual(p.ownerClassName, op.ownerClassName);
                }
                if (!hasSameData) {
                    // When the service's list is a different playlist from the new one, the method
                    // returns before setPlaylist, so the service keeps playing its own list.
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is used only when it still points at the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first by equals and then by URI ignoring case: an item at index 3 in the old
                    // list and at index 5 in the new one yields 5.
                    int pos = p.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSame(p.getItem(pos), audioService.getCurrentItem())) {
                        /* Try to find the service's current item in the new playlist */
                        pos = -1;
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int iMax = newPlaylist.items.size();
                                for (int i = 0; i < iMax; ++i) {
                                    if (current.equals(newPlaylist.items.get(i))) {
                                        pos = i;
                                        break;
                                    }
                                }
                            }
                            if (pos == -1) {
                                /* Couldn't find the item, try to find it by its URI. */
                                String url = current.uri;
                                if (newPlaylist.items != null && url != null) {
                                    int iMax = newPlaylist.items.size();
                                    for (int i = 0; i < iMax; ++i) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so an item that was not found leaves the new list's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state travels with the list it receives.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all; the new list is then handed over
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.activePlayerType = 1;
        }
    }

    /**
     * Sets the audio service playlist to this one and plays the specified track.
     * @param pos  The 0-based playlist index of the track to play.
     */
    private void playTrackAt(int pos) {
        // Sets the current index on the displayed playlist, reads the item from the adapter's
        // playlist and starts the service on that track. Nothing starts when the adapter has no
        // item at that index or no service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem newAudioItem = null;
        // After refreshPlaylistView or the service connection, the adapter and the field hold the
        // same playlist object.
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (trackListAdapter != null)
        {
            Playlist p = trackListAdapter.playlist;
            if (p != null) {
                newAudioItem = p.getItem(pos);
            }
        }
        boolean canPlay = newAudioItem != null;
        if (canPlay && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 1;
            audioService.setAutoPlay(false);
            // The play action is sent with startService and the TRACK_INDEX extra selects the
            // track, so the service starts playback itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.minionringtones.extra.TRACK_INDEX", pos);
            startService(intent);
            // titleView is dropped so the next status text looks the view up again.
            titleView = null;
            // Binds again if the connection is not up yet, so the service stays attached to this
            // screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType here is a RingtoneManager type. Checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and a phone radio when setting a ringtone. The
     * first failure shows a toast and returns; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForTrack(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem aItem;
                if (playlist.isValidIndex(pos)) {
                    aItem = playlist.getItem(pos);
                }
                else {
                    aItem = null;
                }
                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.minionringtones.SetRingtoneService.AUDIO_ITEM", aItem);
                    intent.putExtra("com.example.minionringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.minionringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the type name, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Sends an EXPAND request that rebuilds the playlist from the four parallel resource arrays.
     * The manager is told to save to the JSON file after expanding, and the refresh indicator runs
     * until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio408595_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.sourcePath = "Audio408595/playlist_848525_731979_408595";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The descriptor with source path, MANUAL origin, current modes and owner class must be in
        // the manager's static holder before the service starts, since the intent carries only
        // resource IDs and the file name.
        Audio408595_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio408595_track_files);

        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio408595_track_titles);

        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio408595_track_descriptions);

        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio408595_track_types);

        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", "Audio408595_playlist.json");
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter on first use, restores the scroll
     * position and, with the service bound, runs a pending auto-play.
     */
    private void refreshPlaylistView() {
        /*
        * Attach the playlist to the list adapter, creating it if needed.
        * */
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, select listener and context-menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        // The index comes from saveListPosition in the activity's own preferences, and defaults to
        // the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(TRACK_LIST_INDEX_PREF, 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // playback of this list is never interrupted. The index is consumed even when
                // nothing is started.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingCurrentList)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayFirst) {
                    boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingCurrentList)) {
                        playTrackAt(0);
                    }
                }
                // autoPlayFirst is cleared once the service is bound, whether or not playback
                // started.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns the saved repeat mode. Without preferences, it falls back to the playlist,
     * the audio service, or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.example.minionringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The stored name must match a RepeatMode constant or valueOf throws
            // IllegalArgumentException. With nothing stored, OFF is used.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode, which is always sequential here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Persists the list index so we can restore it on the next visit. */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TRACK_LIST_INDEX_PREF, index);
                    editor.commit();
                }
            }
        }
    }

    /** Indicates whether we are listening to the currently selected playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the playlist is missing.
        boolean yes = false;
        if (audioService != null && playlist != null) {
            yes = playlist.isSameAs(audioService.getPlaylist());
        }
        return yes;
    }

    private boolean canWriteSettings()
    {
        boolean permissionGranted;
        // From Android 6.0 (M) the write-settings grant is a runtime check; on earlier versions
        // there is no such grant to ask for, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }
        else
            permissionGranted = true;
        return permissionGranted;
    }

    /** True unless the device reports that it has no phone radio. */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, the refresh item's action view is expanded as the indicator. Before
     * that, progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the indicator if present and clears any remembered request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The list travels through the manager's static holder; the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.SAVE", null, this,
                Audio408595_PlaylistManager.class);
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", "Audio408595_playlist.json");
        Audio408595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets up the list and buttons, restores the track-info state and starts one of two playlist
     * paths: through the manager service when the list is expandable, or synchronously from
     * resources. When the manager is already loading or expanding, it only restores the refresh
     * state and waits for the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408595_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so layout passes can skip resizing
        // it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        // The class name is compared with the package name, a dot and each array entry: for
        // package "a.b" and entry "Player", a match needs class "a.b.Player".
        if (activityIndex == -1) {
            /* Find this activity's position in the list of activity classes */
            String[] activities = getResources()
                    .getStringArray(R.array.activity_000_classes);
            boolean found = false;
            String className = getClass().getName();
            String appspace = getPackageName() + ".";
            for (int i = 0, iMaxi = activities.length; i < iMaxi; ++i) {
                if (className.equals(appspace + activities[i])) {
                    found = true;
                    activityIndex = i;
                    break;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }
        boolean restoringTrackInfo;
        // A pending track means the progress dialog was fetching information, which also counts as
        // restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            // The last bad stream URI is kept so a restored fetch does not retry the same stream.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            /* If the progress was running, start it when we're ready */
            progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            /* Refresh will appear in the action bar in onCreateOptionsMenu when we're ready */
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        /*
        * The intent may name a track that needs to be played
        * immediately after loading the playlist.
        */
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        /* Load the playlist unless the playlist manager is already loading or expanding it */
        if (!Audio408595_PlaylistManager.isLoadingOrExpanding(this)) {
            /* Determine whether we expect to be able to expand this playlist */
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                /* A saved playlist older than a day is ignored unless track info is being restored */
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Not expandable: the list is built at once from the four parallel resource arrays
                // and shown without any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.sourcePath = "Audio408595/playlist_848525_731979_408595";
                builder.loadSource = Playlist.PlaylistBuilder.LoadSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio408595_track_files),
                        resources.getStringArray(R.array.Audio408595_track_titles),
                        resources.getStringArray(R.array.Audio408595_track_descriptions),
                        resources.getStringArray(R.array.Audio408595_track_types));

                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A fresh start computes expandability here; a restored state already carried both
            // flags from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Only an expansion shows the indicator; a running load does not.
            if (Audio408595_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        /* Record the initial rotation so onPause can tell an orientation change apart. */
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Keeps share as an always-visible action when enabled, and keeps refresh only when
     * needRefreshAction is set, starting its indicator if a refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int optionsMenu = R.menu.soundboard_list_options_menu;
        menuInflater.inflate(optionsMenu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the ad into the content layout again when the base activity reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Handles the transport buttons. Play, pause and stop do nothing until the service is bound.
     * Previous and next go through the service when it plays this list; otherwise only the
     * displayed list's position moves and the list redraws.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    /* Set the playlist and tell the service to start playback */
                    audioService.setPlaylist(playlist);
                    audioService.activePlayerType = 1;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the displayed list is played, or 0 when there is no
                    // list.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.minionringtones.extra.TRACK_INDEX", track);
                    // Player type 1 matches the activePlayerType set just above.
                    intent.putExtra("com.example.minionringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a bound service, so audioService is
                // non-null inside this branch.
                if (isPlayingCurrentPlaylist()) {
                    /* If we are playing this playlist, let the service go to the previous track */
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    /* If we are playing this playlist, advance to the next track */
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL marks the move as a user step rather than an automatic advance at the
                    // end of a track.
                    playlist.moveToNext(Playlist.TrackAdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String newLabel;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        newLabel = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, newLabel);
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        newLabel = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        newLabel = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, newLabel);
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }
        /*
            * Start playing the selected track.
            * */
        playTrackAt(trackPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem aItem = playlist.getItem(position);

            if (aItem != null) {
                menu.setHeaderTitle(aItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            final int RINGTONE_GROUP = 1;
            final int NOTIFICATION_SOUND_GROUP = 2;
            final int ALARM_SOUND_GROUP = 3;
            final int SHARE_GROUP = 4;

            if (showRingtoneItem && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        /*
        * Handle item selection. Returns true if consumed.
        */
        int contextIndex = item.getItemId();

        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int RINGTONE_GROUP = 1;
        final int NOTIFICATION_SOUND_GROUP = 2;
        final int ALARM_SOUND_GROUP = 3;
        final int SHARE_GROUP = 4;
        final int TRACK_INFO_GROUP = 6;
        final int PLAY_IF_CACHED_GROUP = 11;
        final int DOWNLOAD_GROUP = 12;
        final int CANCEL_DOWNLOAD_GROUP = 13;
        final int SELECT_GROUP = 14;
        final int FORCE_SELECT_GROUP = 15;
        final int PAUSE_TRACK_GROUP = 16;
        final int STOP_TRACK_GROUP = 17;
        final int RESET_TRACK_GROUP = 18;
        final int DELETE_GROUP = 19;

        int groupId = item.getGroupId();
        AudioItem aItem = null;
        Intent intent = null;
        if (groupId == TRACK_INFO_GROUP) {
            if (playlist != null) {
                aItem = playlist.getItem(contextIndex);
                if (aItem != null) {
                    aItem.type.isLiveStream();
                    // The pending track is stored before dialog 3 is shown, because
                    // onPrepareDialog reads it to start the fetch.
                    pendingTrack = aItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_GROUP:
                if (showRingtoneItem) {
                    // The write-settings grant is checked first; setRingtoneWithPermission then
                    // handles the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, contextIndex);
                    }
                    else {
                        requestWriteSettingsThen(1, contextIndex);
                    }
                }
                return true;
            case NOTIFICATION_SOUND_GROUP:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, contextIndex);
                    }
                    else {
                        requestWriteSettingsThen(2, contextIndex);
                    }
                }
                return true;
            case ALARM_SOUND_GROUP:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, contextIndex);
                    }
                    else {
                        requestWriteSettingsThen(3, contextIndex);
                    }
                }
                return true;
            case SHARE_GROUP:
                if (showShareItem) {
                    if (playlist != null) {
                        aItem = playlist.getItem(contextIndex);
                        if (aItem != null) {
                            // The share text is built the same way as for the options-menu share;
                            // an empty result falls back to the activity title.
                            String desc = formatNowPlaying(aItem);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case PLAY_IF_CACHED_GROUP: {
                if (playlist != null) {
                    aItem = playlist.getItem(contextIndex);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // Separate request codes keep the PendingIntents distinct, since the
                        // system matches them by request code and by intent without extras.
                        int pendReqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = aItem.title;
                        intent = new Intent("com.example.minionringtones.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.example.minionringtones.extra.TRACK_INDEX", contextIndex);
                        intent.putExtra("com.example.minionringtones.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.example.minionringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.example.minionringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio408595_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.minionringtones.extra.TITLE", title);
                        }
                        // The play request also carries a PendingIntent that reloads the saved
                        // JSON playlist through the manager service.
                        Intent loadIntent = Audio408595_PlaylistManager.createLoadIntent(this, "Audio408595_playlist.json");
                        intent.putExtra("com.example.minionringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        /* Plays the item once it has been downloaded. */
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendReqCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly with the
                        // autoplay intent; otherwise an intent starts the service with the same
                        // request.
                        if (audioCacheService != null) {
                            audioCacheService.download(aItem.uri,
                                    false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.calrovio.minionringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calrovio.minionringtones.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra("com.calrovio.minionringtones.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.calrovio.minionringtones.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    aItem = playlist.getItem(contextIndex);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // Same route as the play-if-cached case, but with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(aItem.uri);
                            return true;
                        }
                        intent = new Intent("com.calrovio.minionringtones.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calrovio.minionringtones.extra.FROM_URI", aItem.uri);
                        intent.putExtra("com.calrovio.minionringtones.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    aItem = playlist.getItem(contextIndex);
                    if (aItem != null) {
                        AudioCacheService service = audioCacheService;
                        String downloadUri = aItem.uri;
                        if (service.cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
                            CacheItem.State state = service.cacheMap.getStatus(downloadUri);
                            // Only queued or running downloads are cancelled. The timestamp and
                            // the cache file name travel with the cancel request to
                            // FileDownloader.
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                intent = new Intent("com.calrovio.minionringtones.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.calrovio.minionringtones.extra.FROM_URI", downloadUri);
                                intent.putExtra("com.calrovio.minionringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case SELECT_GROUP:
            case FORCE_SELECT_GROUP:
                playTrackAt(contextIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_TRACK_GROUP:
                // Pause and stop act only on the track the service is currently playing from this
                // list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextIndex)) {
                    audioService.activePlayerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case STOP_TRACK_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextIndex)) {
                    audioService.activePlayerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the stored value of a track to 0, releasing the player first when it is the
            // service's current track, and redraws the list when anything changed.
            case RESET_TRACK_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
                        audioService.activePlayerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUriAt(contextIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUriAt(contextIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case DELETE_GROUP:
                if (playlist != null) {
                    aItem = playlist.getItem(contextIndex);
                    if (aItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(aItem.uri);
                            return true;
                        }
                        intent = new Intent("com.calrovio.minionringtones.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calrovio.minionringtones.extra.FROM_URI", aItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates dialog 2, the track information view, and dialog 3, an indeterminate progress dialog
     * for the fetch. Closing dialog 2 either way clears showingTrackInfo so it is not restored
     * after recreation. Cancelling dialog 3 cancels the running task and removes the dialog, so
     * the next showDialog(3) builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                String collecting_title = getString(R.string.getting_track_info);
                progress.setMessage(collecting_title);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Refresh saves the list position and expands the playlist. Share prefers the service's
     * now-playing text, dropping it when it equals no_track, and appends a web link; without a
     * track it formats the displayed list's current item, and the activity title is the last
     * fallback. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionPerformed = true;
        String toastText;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            String desc = "";
            if (audioService != null && audioService.hasTrack()) {
                String selectedTrackName = audioService.getNowPlayingText();
                if (selectedTrackName != null && selectedTrackName.length() > 0 &&
                        !selectedTrackName.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, selectedTrackName);
                }
                AudioItem aItem = audioService.getCurrentItem();
                if (aItem != null && aItem.hasWebLink()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += aItem.uri;
                }
            }
            else if (playlist != null) {
                int position = playlist.getCurrentIndex();
                AudioItem aItem;
                if (position != -1) {
                    aItem = playlist.getCurrentItem();
                    desc = formatNowPlaying(aItem);
                }
            }
            // With no text from the service or the list, the share falls back to the activity
            // title.
            if (desc.length() == 0) {
                String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                desc = getString(R.string.listening_to, activityTitle);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                toastText = null;
                // Repeat choices from the menu pass no toast text, so they change the mode
                // silently.
                setRepeatMode(repeatMode, toastText);
            }
            else {
                actionPerformed = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                toastText = null;
                setRepeatMode(repeatMode, toastText);
            }
            else {
                actionPerformed = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                toastText = null;
                setRepeatMode(repeatMode, toastText);
            }
            else {
                actionPerformed = false;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            actionPerformed = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            actionPerformed = false;
        }
        else {
            actionPerformed = false;
        }
        // Returns false only when the item was not handled here and the superclass also declines
        // it.
        if (!actionPerformed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops playback when leaving the screen, but not when the display rotation differs from the
     * one recorded in onCreate, since that signals a rotation: rotation 0 at creation and 1 now
     * keeps the music playing. It then saves the list position and clears retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();
        /*
            * Stop playback when leaving, unless the activity is only being rotated.
            */
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingTrack:
     * stream metadata for live streams, a LocalInfoTask on an AssetFileDescriptor for assets, and
     * a FileInfoTask on the URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View lineView;
                    String text;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // Each of the five rows from here on follows the same rule: with text, its
                    // heading, divider line and text are shown; without text, all three are GONE.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean haveText;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        haveText = true;
                    }
                    else {
                        haveText = false;
                    }
                    if (haveText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        haveText = true;
                    }
                    else {
                        haveText = false;
                    }
                    if (haveText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        haveText = true;
                    }
                    else {
                        haveText = false;
                    }
                    if (haveText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        haveText = true;
                    }
                    else {
                        haveText = false;
                    }
                    if (haveText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        haveText = true;
                    }
                    else {
                        haveText = false;
                    }
                    if (haveText) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the saved offset
                            // can be applied to the filled view.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem aItem = pendingTrack;
            if (aItem != null) {
                if (aItem.type.isLiveStream()) {
                    /* Live stream: fetch the stream metadata unless the stream is known to be bad */
                    boolean tryHtml = isNewBadHtml(aItem.uri);
                    // A known bad stream shows the dialog at once with empty metadata instead of
                    // fetching again.
                    if (tryHtml) {
                        pendingTrack = aItem;
                        StreamInfoCallback callback
                                = new StreamInfoCallback(this, aItem);
                        // The fetch reports back through the callback, which holds this activity
                        // and the item.
                        metadataTask = new StreamInfoTask(callback);
                        metadataTask.execute(new String[]{aItem.uri});
                    }
                    else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfoDialog(aItem, metadata);
                    }
                }
                else {
                    pendingTrack = aItem;
                    TrackInfoCallback callback
                            = new TrackInfoCallback(this, aItem);
                    if (aItem.isAsset()) {
                        metadataTask = new LocalInfoTask(callback);
                        try {
                            /* Construct the full path to the asset */
                            String assetFullName = aItem.uri;
                            // Assets are opened under the playlist folder when one is set. For
                            // example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3". A
                            // dialog restored while the list still loads has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetFullName = folder + "/" + aItem.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFullName);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ignored) {
                            // The asset cannot be opened: the fetch state is cleared and the
                            // dialog shows only what the item itself carries.
                            ignored.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(aItem,
                                                StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        metadataTask = new FileInfoTask(callback);
                        metadataTask.execute(new String[]{aItem.uri});
                    }
                }
            }
            else {
                // With no track pending, the progress dialog is removed on the next main-thread
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu item that matches the saved mode: ALL_TRACKS checks
     * repeat_mode_all, and OFF or any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the storage permission granted, the stored track index goes to setRingtoneForTrack for
     * the matching type; a denial or an empty result does nothing. The pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        /* The request code is the pending ringtone request: 1 ringtone, 2 notification, 3 alarm */
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes only expandable lists: an EXPANDED status expands again, and a SAVED status
     * reloads the file with a one-day maximum age of 86 400 000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio408595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration-change teardown, after onPause and before onDestroy, so the
     * flag is still set when onDestroy checks it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state that onCreate reads back. The scroll offset is taken live from
     * the scroll view, and the pending track only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            /* Save the current scroll position, if possible */
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service, a SoundboardService started with a START action, and the cache
     * service, unless a binding is already up or under way. Then registers the three receivers on
     * the local broadcast manager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.minionringtones.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.example.minionringtones.extra.PLAYER_TYPE", 1);
            bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            // The cache binding is gated by the same flags as the playback binding.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register the broadcast receiver for audio service status updates */
        if (audioServiceReceiver == null) {
            IntentFilter audioStatusIntentFilter = new IntentFilter("com.example.minionringtones.broadcast.STATE_CHANGED");
            audioStatusIntentFilter.addAction("com.example.minionringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStatusIntentFilter.addAction("com.example.minionringtones.broadcast.POSITION_CHANGED");
            audioStatusIntentFilter.addAction("com.example.minionringtones.broadcast.TRACK_CHANGED");
            audioStatusIntentFilter.addAction("com.example.minionringtones.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            audioStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioStatusIntentFilter);
            }
        }

        /* Register the broadcast receiver for setting ringtone updates. */
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.example.minionringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.example.minionringtones.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneIntentFilter);
            }
        }

        /* Register the broadcast receiver for playlist status updates */
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistIntentFilter);
            }
        }
    }

    /**
     * Analytics report the activity title resource as the title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio408595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent names are the same class list onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. With the grant, the stored request
     * continues through setRingtoneWithPermission, which then checks the storage permission;
     * without it the request is dropped. Other codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    /* The user granted us permission. Continue the pending ringtone request if it exists */
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    /* User did not grant us permission. Clear the pending request. */
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        /*
            * Stop playback unless the activity is only being recreated for a configuration change.
            */
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        // A running metadata fetch is cancelled, and the pending track and service reference are
        // dropped before the superclass finishes.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no vibrant colour was found, so the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
        }
    }

    /**
     * Saves first, while the playlist is still at hand, unless the manager is already saving or
     * expanding. Then cancels the cache check, unbinds both services, unregisters the receivers,
     * drops cached views and stops the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            /* Only save if the playlist manager is not saving or expanding */
            if (!Audio408595_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Called when the user leaves the screen, for example with the home button; playback stops
     * unless a configuration change is keeping the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        /*
            * Stop playback when the user leaves, unless the activity is only being recreated.
            */
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Supplies the layout used by the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preference key for the saved list position, written by saveListPosition and read by
     * refreshPlaylistView.
     */
    public static final String TRACK_LIST_INDEX_PREF = "listIndex";

    /**
     * Bundle keys; onSaveInstanceState and onCreate must use the same ones for each value.
     */
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_STATUS_TEXT = "StatusText";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch intent extras; the auto-play extra carries a track index.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK
            = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION
            = "fromNotification";
}
