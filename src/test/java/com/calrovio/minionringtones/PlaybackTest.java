/*
 * Drives playback through the Audio408595 screen and the service that Host bound under
 * SoundboardService. It covers taps on list rows, the control buttons, the repeat indicator,
 * sharing, pausing with and without rotation, a track that cannot play, and PLAY requests for a
 * list the service does not hold. Every source is given a 1000 ms duration, so finishTrack's 1100
 * ms of clock ends the current track. Every interaction is followed by host.settle, so intents
 * started by the screen or the service run before anything is asserted. timeFormatting checks
 * TimeFormatter on its own.
 */
package com.calrovio.minionringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Host host;
    private ActivityController<Audio408595> controller;
    private Audio408595 activity;
    private AudioService service;

    @Before
    public void setUp()
    {
        // A 1000 ms duration with no preparation delay: every source prepares at once and ends
        // after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host(RuntimeEnvironment.getApplication());
        controller = host.launch();
        activity = controller.get();
        // The bound instance under SoundboardService's key, used through AudioService's methods.
        service = (AudioService) host.running.get(SoundboardService.class);
    }

    private RecyclerView list()
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create its row
        // views; without it, getChildAt returns null. Child indices match track positions only
        // while the list is not scrolled.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private void tap(int row)
    {
        list().getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Runs the clock past the end of the 1 s track that is playing. */
    private void finishTrack()
    {
        // Moves the main looper's clock 1100 ms, past the 1000 ms duration, so the completion
        // fires; settle then runs whatever the service starts next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.settle();
    }

    private AudioItem track(int index)
    {
        return service.getPlaylist().getItem(index);
    }

    @Test
    public void tapPlaysTrackAndMarksItsRow()
    {
        assertFalse(list().getChildAt(1).isActivated());
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(track(1), service.getCurrentItem());
        // The position reaching at least 300 after 300 ms of looper time shows that the clock
        // drives playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.getCurrentPosition() >= 300);
        // playTrackAt does not redraw the list; the STATE_CHANGED receiver does.
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());
    }

    @Test
    public void controlsActOnService()
    {
        tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resumed where it paused, not started again.
        assertTrue(service.getCurrentPosition() >= 300);
        assertEquals(track(0), service.getCurrentItem());
        click(R.id.next);
        assertEquals(track(1), service.getCurrentItem());
        click(R.id.prev);
        assertEquals(track(0), service.getCurrentItem());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void repeatIndicatorCyclesWithToastAndCheckedSubmenu()
    {
        // Paired by index: each click moves the repeat mode one step, from off to single, to all,
        // and back to off. Click i+1 must show toast i and check menu item i.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // The PopupMenu only supplies an empty Menu; the screen fills and prepares it as it
            // would its options menu.
            Menu menu = new PopupMenu(activity, list()).getMenu();
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
        }
    }

    @Test
    public void endOfTrackFollowsRepeatMode()
    {
        // OFF: on to the next track, then stop after the last one.
        tap(1);
        // From track 1 with repeat off, the track ends and play moves on to track 2, the last;
        // ending that one stops playback.
        finishTrack();
        assertEquals(track(2), service.getCurrentItem());
        finishTrack();
        assertTrue(service.isStopped());
        // ONE_TRACK: the last track again.
        click(R.id.indicator_repeat);
        // With repeat on a single track, track 2 is tapped again and replays when it finishes.
        tap(2);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(track(2), service.getCurrentItem());
        // ALL_TRACKS: wraps to the first.
        click(R.id.indicator_repeat);
        // Track 2 is the last, so repeat-all wraps to track 0.
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(track(0), service.getCurrentItem());
    }

    @Test
    public void shareNamesPlayingTrack()
    {
        tap(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The text of the share intent names the title of the track that was tapped.
        assertEquals(activity.getString(R.string.listening_to, track(2).title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseStopsPlaybackUnlessRotated()
    {
        tap(0);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // With the display rotated when the screen pauses, playback continues; back at ROTATION_0,
        // the same pause stops it.
        display.setRotation(Surface.ROTATION_90);
        controller.pause();
        host.settle();
        assertTrue(service.isPlaying());
        controller.resume();
        display.setRotation(Surface.ROTATION_0);
        controller.pause();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackShowsErrorAsStatus()
    {
        // The provider gives no MediaInfo for any source, so the tapped track cannot play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        tap(1);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, track(1).title),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    /** Context group 11's request for track 2 of the shown list, run by the host; gives the service started. */
    private AudioService playUnheld()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The load intent names the saved playlist file; the second test deletes that file first.
        Intent load = Audio408595_PlaylistManager.createLoadIntent(app, "Audio408595_playlist.json");
        Intent play = new Intent("com.example.minionringtones.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.example.minionringtones.extra.TRACK_INDEX", 2)
                .putExtra("com.example.minionringtones.extra.PLAYLIST_ID", service.getPlaylist().id)
                .putExtra("com.example.minionringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        host.settle();
        // Read under AudioService's key rather than SoundboardService's, so this is a separate
        // instance that Host.run created for the start.
        return (AudioService) host.running.get(AudioService.class);
    }

    /** The list is loaded by the manager first, then the track plays. */
    @Test
    public void playOfUnheldListWaitsForItsLoad()
    {
        AudioService started = playUnheld();
        assertTrue(started.isPlaying());
        assertEquals(track(2), started.getCurrentItem());
        // The list it loaded carries the same id as the one the screen shows.
        assertEquals(service.getPlaylist().id, started.getPlaylist().id);
    }

    /** With no saved list the screen has the manager expand it, and the expanded list plays. */
    @Test
    public void playOfUnsavedListWaitsForItsExpansion()
    {
        // With no saved list the load cannot read the file, and the test expects play to wait for
        // the expanded list instead.
        RuntimeEnvironment.getApplication().deleteFile("Audio408595_playlist.json");
        AudioService started = playUnheld();
        assertTrue(started.isPlaying());
        assertEquals(track(2), started.getCurrentItem());
    }

    @Test
    public void timeFormatting()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is 59.999 s, shown truncated as 0:59; 65000 ms is 1 minute 5 seconds.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // One hour comes out as 60:00: minutes are not carried into hours.
        assertEquals("60:00", TimeFormatter.format(3600000));
    }
}
