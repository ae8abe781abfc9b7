/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The service stores its progress as a status name in SharedPreferences, so other components can
 * query it through the static readStatus-based helpers without a service instance. Results and
 * failures go out as local broadcasts. The static currentPlaylist links the actions: a load sets
 * it, an expand reads and replaces it, and a save writes it to a file. A cancel request is caught
 * in onStartCommand on the main thread, which marks volatile fields that the busy worker checks.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio408595_PlaylistManager extends IntentService
{

    public static String getActionPrefix()
    {
        return "com.examplevendor.minionringtones.Audio408595.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it is shared by every instance of this service and by callers
     * in the same process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio408595_PlaylistManager()
    {
        super("Audio408595_PlaylistManager");
        // The in-memory status starts as UNKNOWN for each new instance. The status stored in
        // preferences may still hold a value from an earlier run.
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.LOAD", null, context, Audio408595_PlaylistManager.class);
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they show the last value that setStatus committed
     * from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before loading starts, so the playlist's age is measured from
                // when the request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed load returns null here without changing the status.
                // onHandleIntent then reports either cancellation or the status left at LOADING.
                if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED)
                {
                    // Example: now 10000, timestamp 4000, so age is 6000. With maxAgeMillis 5000
                    // the result is STALE. With maxAgeMillis 0 the playlist is accepted whatever
                    // its age.
                    long age = now - playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(playlistLoader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // A missing file is an expected outcome, so no stack trace is printed.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING
        // below.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Here the loader serializes the playlist. Keeping it in the field lets the cancel
            // paths see its SAVING state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                Playlist.PlaylistLoader loader = playlistLoader;
                loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream output = null;
                try
                {
                    // openFileOutput with MODE_PRIVATE writes into the app's private files
                    // directory and replaces any existing file of that name.
                    output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(output);
                    loader.state = Playlist.PlaylistLoader.LoadState.DONE;
                }
                catch(IOException e)
                {
                    // The exception is rethrown after the loader is marked FAILED, so the outer
                    // catch reports ERROR_SAVING.
                    loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    throw e;
                }
                finally
                {
                    // The nested finally closes the stream even if flush throws. An exception from
                    // flush or close still reaches the outer catch.
                    if(output != null)
                    {
                        try
                        {
                            output.flush();
                        }
                        finally
                        {
                            output.close();
                        }
                    }
                }
                // SAVED and the broadcast happen only after the stream has been flushed and closed
                // without error.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments and for any IOException during writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * valueOf throws if the stored string is not the name of a PlaylistStatus constant. setStatus
     * always stores a constant's name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.examplevendor.minionringtones.Audio408595.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * The field keeps the status for broadcasts. commit writes it synchronously, so the status can
     * be read from preferences once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.examplevendor.minionringtones.Audio408595.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is copied from the in-memory status, so callers set the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every result path sends
        // through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active load is marked cancelled while the service is being destroyed. This is skipped
        // when the status is SAVING, so a save in progress is not marked.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.LoadSource.PENDING || playlistExpander.state == Playlist.PlaylistBuilder.LoadSource.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is missing. createLoadIntent always
            // sets it to 0.
            long maxAgeMillis = intent.getLongExtra("com.examplevendor.minionringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading and wins over a loaded playlist, which is then
            // dropped and reported as CANCELLED_LOADING.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(playlist != null)
            {
                Intent loaded = new Intent();
                loaded.setAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast is sent.
                currentPlaylist = playlist;
                loaded.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                localBroadcaster.sendBroadcast(loaded);
            } else
            {
                // The STATUS extra tells receivers why nothing loaded, for example NOT_FOUND,
                // STALE or ERROR_LOADING.
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory("android.intent.category.DEFAULT");
                notLoaded.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(notLoaded);
            }
            return;
        }
        if("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist that an earlier load or expand made current. If
            // there is none, the result is ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.playlistId;
            // Each of the four resource ids defaults to 0, which names no resource, so
            // getStringArray would throw if any id is left out.
            int filesResId = intent.getIntExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.examplevendor.minionringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.examplevendor.minionringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.examplevendor.minionringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME");
            // Saving is requested only by the flag and is skipped for an empty filename. A null
            // filename still reaches savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.examplevendor.minionringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.ownerId);
                    if(playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the source playlist's id, owner and descriptive
                        // fields. Only its tracks come from the resource arrays.
                        playlistExpander.category = playlist.category;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.subcategory = playlist.subcategory;
                        playlistExpander.mode = playlist.mode;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancel that arrives while the builder runs discards the built result, even if
            // building finished.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which then becomes current.
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.examplevendor.minionringtones.Audio408595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                localBroadcaster.sendBroadcast(expandedIntent);
                // The save runs in the same job after the expanded broadcast, so the status moves
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME"));
            return;
        }
        if("com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job that is still running on the worker. The cancel intent is still queued afterwards
        // and does nothing in onHandleIntent. cancelled is never cleared, so any later LOAD or
        // EXPAND handled by this same instance ends as cancelled.
        if(intent != null && "com.examplevendor.minionringtones.Audio408595.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while the worker thread reads them.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;
}
