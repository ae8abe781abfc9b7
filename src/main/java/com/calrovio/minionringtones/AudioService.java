/*
 * Drives a single MediaPlayer from start intents and keeps a PlaybackState that it copies into the
 * current Playlist and announces on every change. A play request for a list the service does not
 * hold is parked in autoPlay, pendingPlaylistId and pendingTrackIndex, while a PendingIntent asks
 * the playlist manager to load the list. The manager's static callbacks then post to the
 * main-thread handler of every live instance, and the one waiting for that id takes the list and
 * plays. Each track gets a fresh player prepared asynchronously; the preparing flag guards calls
 * that a player still preparing cannot take.
 */
package com.calrovio.minionringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the playlist it is given with a MediaPlayer, one track at a time, and acts on the play,
 * pause, stop, next and previous intents sent to it. An asset track is read from the playlist's
 * asset folder; any other track from its URI. Each change of state, each change of track and each
 * track that cannot be played is announced by local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String ACTION_PLAY = "com.example.minionringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.minionringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.minionringtones.audio.action.STOP";
    private static final String ACTION_NEXT = "com.example.minionringtones.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.example.minionringtones.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.example.minionringtones.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.minionringtones.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.minionringtones.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.example.minionringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.minionringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.minionringtones.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.minionringtones.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.example.minionringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.minionringtones.extra.ERROR_MESSAGE";

    /** The services alive in this process, for the playlist manager's static callbacks. */
    private static final List<AudioService> instances = new CopyOnWriteArrayList<>();

    /** Sent back in every STATE_CHANGED broadcast; the activity sets it before each request. */
    public int activePlayerType;

    private Playlist playlist;
    private MediaPlayer player;
    /** True between prepareAsync and onPrepared. */
    private boolean preparing;
    /** The track loaded in the player, which stays the same when a new list is handed over. */
    private AudioItem currentItem;
    private Playlist.PlaybackState state = Playlist.PlaybackState.STOPPED;
    /** A play request waiting for the playlist manager to load the list with this id. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by the playlist manager on its worker thread when it has read a list: a service that
     * waits for the list with that id takes it on its main thread and plays the waiting track.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        // The list is copy-on-write, so this worker thread can walk it while the main thread adds
        // or removes services.
        for (final AudioService service : instances)
        {
            // Posting moves the hand-over onto the main thread, where all other playback state is
            // read and written, so no locking is needed.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread with the expanded list: a service that
     * waits for the list with that id takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Tied to the main looper, the thread that onStartCommand and the player's callbacks also
        // run on.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onDestroy, so later static callbacks do not reach a
        // destroyed service; a post queued before onDestroy still runs.
        instances.add(this);
    }

    @Override
    public void onDestroy()
    {
        instances.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    /** Only started; SoundboardService is the one that is bound. */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action matches no branch, and the method only returns
        // START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request with no playlist id, or with the id of the list already held, plays from
            // the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The list is not here: ask the manager to load it and play once it arrives.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // The load cannot happen, so the request is dropped; the pending id and
                        // index stay set but are ignored while autoPlay is false.
                        autoPlay = false;
                    }
                }
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            releasePlayer();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // moveToNext decides, with the MANUAL advance type, whether there is a next track;
            // when it returns false, nothing changes.
            if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceType.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.moveToPrevious())
                playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume play.
        return START_NOT_STICKY;
    }

    private void playLoadedPlaylist(Playlist loaded)
    {
        // A list with another id, or one that arrives when no request waits, is ignored, since
        // every live service receives every loaded list.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    /**
     * Resumes the paused track when asked for it (or for no track in particular); otherwise plays
     * the track at index, or the first one when the index is not in the list.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: paused on item 3, a play for index 3 or -1 resumes, while a play for index 5
        // starts that track in a new player. If the paused track is still preparing, only the
        // state changes and onPrepared starts the player.
        if (state == Playlist.PlaybackState.PAUSED
                && (index == -1 || AudioItem.isSame(playlist.getItem(index), currentItem)))
        {
            if (!preparing)
                player.start();
            setState(Playlist.PlaybackState.PLAYING);
            return;
        }
        // An invalid index, such as -1 when nothing is paused, falls back to the first track.
        playTrack(playlist.isValidIndex(index) ? index : 0);
    }

    /** Loads the track at index into a new player and starts it once it is prepared. */
    private void playTrack(int index)
    {
        // The old player is released before the index moves, so its completion or error callbacks
        // cannot fire for the new track.
        freePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed right after setDataSource, because the player keeps
                // its own reference to the file.
                fd.close();
            }
            else
            {
                player.setDataSource(this, Uri.parse(item.uri));
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A source that cannot be read frees the player, clears currentItem and broadcasts an
            // error; the list does not move on to another track.
            reportError(item);
            return;
        }
        currentItem = item;
        // Set before prepareAsync, so pause and play do not call the player until onPrepared
        // clears the flag.
        preparing = true;
        player.prepareAsync();
        // TRACK_CHANGED goes out before preparation finishes, so receivers may learn of the new
        // track before any sound plays.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(Playlist.PlaybackState.PLAYING);
    }

    private void pause()
    {
        // A pause while already paused or stopped does nothing and sends no broadcast.
        if (state != Playlist.PlaybackState.PLAYING)
            return;
        // A player that is still preparing is not paused; the PAUSED state alone keeps onPrepared
        // from starting it.
        if (!preparing)
            player.pause();
        setState(Playlist.PlaybackState.PAUSED);
    }

    /** Stops and frees the player; the service then holds no track. */
    public void releasePlayer()
    {
        // Computed before freePlayer clears the player, so a stop with no player while already
        // STOPPED sends no broadcast.
        boolean stopping = player != null || state != Playlist.PlaybackState.STOPPED;
        freePlayer();
        currentItem = null;
        if (stopping)
            setState(Playlist.PlaybackState.STOPPED);
    }

    private void freePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so a later play does not wait on a preparation
        // that will never finish.
        preparing = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        preparing = false;
        // If a pause arrived during preparation, the state is PAUSED and the prepared player stays
        // idle until play calls start.
        if (state == Playlist.PlaybackState.PLAYING)
            mp.start();
    }

    /** Moves on by the list's repeat mode, or stops when there is no next track. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.moveToNext(Playlist.TrackAdvanceType.AUTO))
            playTrack(playlist.getCurrentIndex());
        else
            releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        reportError(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError(AudioItem item)
    {
        releasePlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        // A missing item gives an empty title in the error_playing_track text.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, item == null ? "" : item.title));
        broadcast(intent);
    }

    /** Announces the state on every call: a new track counts as a change even when play goes on. */
    private void setState(Playlist.PlaybackState newState)
    {
        state = newState;
        // The list holds its own copy of the state, so anything reading the Playlist sees the same
        // value.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, activePlayerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the list without touching the track that plays; the list's position is its own. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** False drops a play request that waits for a list to be loaded. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /** The title of the loaded track, or the no_track text. */
    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying()
    {
        return state == Playlist.PlaybackState.PLAYING;
    }

    public boolean isPaused()
    {
        return state == Playlist.PlaybackState.PAUSED;
    }

    public boolean isStopped()
    {
        return state == Playlist.PlaybackState.STOPPED;
    }

    /** True when the loaded track comes from the web: a remote file or a live stream. */
    public boolean isStreaming()
    {
        // A track counts as streaming by its http or https uri even when its type is FILE or
        // ASSET.
        return currentItem != null && (currentItem.hasWebLink() || currentItem.type.isLiveStream());
    }

    /** The position in the loaded track in milliseconds, or -1 with no prepared track. */
    public int getCurrentPosition()
    {
        // getCurrentPosition is only valid on a prepared player, so -1 also covers the gap between
        // prepareAsync and onPrepared.
        return player != null && !preparing ? player.getCurrentPosition() : -1;
    }

    public Playlist.PlaybackState getPlaybackState()
    {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Defaults when no list is held: OFF here, and SEQUENTIAL for the shuffle mode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // With no list held, a new repeat mode is dropped rather than stored.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        // The action strings are private, so callers get them through these getters to build the
        // intents that onStartCommand acts on.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
