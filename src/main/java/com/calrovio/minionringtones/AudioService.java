package com.calrovio.minionringtones;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
// SHELL: compiles only; its issue replaces this body.
public class AudioService extends Service {
    public int activePlayerType;
    public static void onPlaylistLoaded(Playlist playlist) {}
    public static void onPlaylistExpanded(Playlist playlist) {}
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) {}
    public void setAutoPlay(boolean autoPlay) {}
    public AudioItem getCurrentItem() { return null; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public int getCurrentPosition() { return -1; }
    public Playlist.PlaybackState getPlaybackState() { return Playlist.PlaybackState.STOPPED; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) {}
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return ""; }
    public String getPauseAction() { return ""; }
    public String getStopAction() { return ""; }
    public String getNextAction() { return ""; }
    public String getPreviousAction() { return ""; }
    public boolean hasTrack() { return false; }
    public String getNowPlayingText() { return ""; }
    public void releasePlayer() {}
    @Override public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
}
