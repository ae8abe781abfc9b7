/*
 * Drives the playlist activity, its playlist manager service and the Playlist model under
 * Robolectric. setUp registers one local receiver that turns each manager broadcast into a short
 * string such as "PLAYLIST_SAVED" or "PLAYLIST_NOT_LOADED:STALE" and appends it to broadcasts, so
 * tests can assert the exact order of outcomes. Activity tests launch screens through Host and
 * call settle before checking rows, files and broadcasts. Manager tests send intents straight to
 * the service and idle the main looper. The remaining tests call Playlist, its builder and its
 * loader directly.
 */
package com.calrovio.minionringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Requests are PREFIX + "action." + name and replies are PREFIX + "broadcast." + name; the
     * extra keys below use a different prefix without the Audio408595 segment, so they are spelt
     * out in full.
     */
    private static final String PREFIX = "com.examplevendor.minionringtones.Audio408595.PlaylistManager.";
    private static final String FILE = "Audio408595_playlist.json";
    private Application app;
    private Host host;
    /**
     * Outcomes in arrival order. Earlier launches in a test also add to it, so tests clear it
     * before the step whose broadcasts they check.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        IntentFilter filter = new IntentFilter();
        // Only these five reply kinds are recorded; any other broadcast from the manager is
        // ignored by this receiver.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra("com.examplevendor.minionringtones.PlaylistManager.extra.STATUS");
                // Strips the prefix and the 10 characters of "broadcast.", then appends the status
                // extra when present: PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND", while PLAYLIST_SAVED with no
                // status stays "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private static List<String> rows(Audio408595 activity)
    {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Titles come from the playlist the adapter holds rather than from laid-out views, so no
        // measuring is needed; the cast fails if the screen uses another adapter type.
        Playlist playlist = ((TrackListAdapter) adapter).playlist;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads()
    {
        ActivityController<Audio408595> first = host.launch();
        assertEquals(List.of("Low Tone", "Middle Tone", "High Tone"), rows(first.get()));
        // No saved file exists on the first start, so loading fails with NOT_FOUND, the playlist
        // is expanded from its source and then written, giving these three broadcasts in this
        // order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Only an owner with a playlist manager declared expands through it.
        assertTrue(Playlist.isExpandable(first.get()));
        assertFalse(Playlist.isExpandable(app));

        broadcasts.clear();
        // The second launch finds the file written above and loads it instead of expanding; equal
        // rows show the saved list keeps titles and their order.
        ActivityController<Audio408595> second = host.launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(rows(first.get()), rows(second.get()));
    }

    @Test
    public void refreshRunsIndicatorUntilExpanded()
    {
        Audio408595 activity = host.launch().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        // Choosing refresh expands the item's action view at once, before any pending work is
        // drained; that expanded view is the indicator.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
        // Once settle has delivered the expansion broadcast, the indicator is collapsed again.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void savesOnStopAndReloadsOnRestart()
    {
        ActivityController<Audio408595> controller = host.launch();
        // Removing the file the launch saved means its existence below can only come from the save
        // done on stop.
        app.deleteFile(FILE);
        controller.pause().stop();
        host.settle();
        assertTrue(app.getFileStreamPath(FILE).exists());
        broadcasts.clear();
        // Restarting loads the file just written, and its three rows match the three tracks of the
        // source.
        controller.restart().resume();
        host.settle();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(3, rows(controller.get()).size());
    }

    private void manager(String action, String filename, long maxAge)
    {
        // An explicit intent naming the manager class; maxAge is always put, so every request
        // carries an age limit.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio408595_PlaylistManager.class);
        if (filename != null)
            intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.run(intent);
        // Idling the main looper delivers the local broadcasts the request sent before the caller
        // asserts on broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist built(Context context)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The three parallel arrays give, index by index, each track's file, title, an empty third
        // value and its type, so c.wav becomes the live stream.
        builder.sourcePath = "Audio408595/playlist_848525_731979_408595";
        return builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "url", "live_stream"}).build();
    }

    @Test
    public void managerRequestsEndAsItsCodeSays() throws IOException
    {
        // With no filename at all the manager answers ERROR:ERROR_LOADING rather than a NOT_LOADED
        // broadcast.
        manager("LOAD", null, 0L);
        // SAVE writes the playlist set here as the current one, so it must be set first; with an
        // empty filename the save still fails with ERROR_SAVING.
        Audio408595_PlaylistManager.setCurrentPlaylist(built(app));
        manager("SAVE", "", 0L);
        assertEquals(List.of("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), broadcasts);

        broadcasts.clear();
        manager("SAVE", "list.json", 0L);
        // A list written long ago is STALE under a maximum age; with none the age is not checked.
        File saved = app.getFileStreamPath("list.json");
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
        // Rewrites every timestamp field to 1000 ms after the epoch; the LOAD below allows
        // 86400000 ms, one day, so the list is far older and comes back STALE.
        java.nio.file.Files.write(saved.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes());
        manager("LOAD", "list.json", 86400000L);
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad.json")))
        {
            // A file cut off after its first key cannot be parsed; the manager reports that as
            // NOT_LOADED with ERROR_LOADING, not NOT_FOUND.
            out.write("{\"items\":".getBytes());
        }
        manager("LOAD", "bad.json", 0L);
        // Loading the same old list.json with maxAge 0 succeeds, so the STALE answer above came
        // only from the age limit.
        manager("LOAD", "list.json", 0L);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_LOADED"), broadcasts);

        // CANCEL acts in onStartCommand, and the cancelled instance reports every later request.
        broadcasts.clear();
        // A service made directly, not through host.run, so both requests below reach this one
        // instance and meet its cancelled state.
        ServiceController<Audio408595_PlaylistManager> controller = Robolectric.buildService(Audio408595_PlaylistManager.class).create();
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // onHandleIntent is called by reflection, synchronously on this thread; both requests name
        // list.json, which exists, so the cancellation alone decides the answers.
        for (String action : new String[]{"LOAD", "EXPAND"})
            ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(PREFIX + "action." + action)
                            .putExtra("com.examplevendor.minionringtones.PlaylistManager.extra.FILENAME", "list.json")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts);
        // readStatus returns the last status the manager stored, here that of the EXPAND request,
        // which ran last.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio408595_PlaylistManager.readStatus(app));
    }

    @Test
    public void writeAndLoadRoundTrip() throws IOException
    {
        Playlist playlist = built(app);
        // Index, repeat mode and the middle track's artist are changed from what the builder made,
        // so the round trip shows each is written and read back.
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.items.get(1).artist = "Someone";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The playlist is written into memory first and then copied into a private file, because
        // load reads by filename from the app's files.
        new Playlist.PlaylistLoader(playlist).write(new DataOutputStream(bytes));
        try (FileOutputStream out = app.openFileOutput("round.json", 0))
        {
            out.write(bytes.toByteArray());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        // The Playlist is built from the loader only after load has run and set its state and
        // timestamp.
        Playlist read = new Playlist(loader, app, (byte) 0);
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        // The timestamp read back lies within a minute of now, so write stamps the time of
        // writing.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000L);
        assertEquals(playlist.items, read.items);
        assertEquals("Someone", read.items.get(1).artist);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, read.items.get(2).type);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(playlist.folder, read.folder);
        assertTrue(read.isSameAs(playlist));

        try
        {
            // A missing file makes load throw FileNotFoundException; the AssertionError runs only
            // if nothing is thrown.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            throw new AssertionError("loaded a missing file");
        }
        catch (java.io.FileNotFoundException expected)
        {
            // The manager reports this as NOT_FOUND.
        }
    }

    @Test
    public void identityAndMovesAtTheEnds()
    {
        Playlist playlist = built(app);
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Audio408595/other", playlist.ownerId);
        // A builder given only the same playlistId and ownerId, with no tracks, still yields a
        // playlist that isSameAs this one; another playlistId with the same owner, or null, does
        // not.
        assertTrue(playlist.isSameAs(new Playlist.PlaylistBuilder(playlist.playlistId, playlist.ownerId).build()));
        assertFalse(playlist.isSameAs(other.build()));
        assertFalse(playlist.isSameAs(null));

        // A fresh playlist has no current track, index -1; moving next from there lands on 0, and
        // moving back from 0 fails.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.TrackAdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.moveToPrevious());
        playlist.setCurrentIndex(2);
        // At the last index with the builder's repeat mode, an automatic advance fails and leaves
        // the index at 2.
        assertFalse(playlist.moveToNext(Playlist.TrackAdvanceType.AUTO));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an automatic advance, the index staying 2, but a
        // manual next still fails at the end.
        assertTrue(playlist.moveToNext(Playlist.TrackAdvanceType.AUTO));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.TrackAdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertTrue(playlist.moveToNext(Playlist.TrackAdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        // Index 3 is past the three tracks, and getItem gives null instead of throwing.
        assertNull(playlist.getItem(3));
        assertNotNull(playlist.getCurrentItem());
    }
}
