/*
 * Checks the track info dialog the activity builds from a track's tags or, for a live stream, from
 * its server's status page. Tests launch the activity, may append a track, choose the info item
 * through select, then call settle, which polls until the activity's metadataTask is cleared while
 * idling the main looper so the progress dialog closes and the info dialog shows. Tags come from
 * ShadowMediaMetadataRetriever entries. Stream tests run a local HttpServer whose page and status
 * fields decide the reply and whose counter shows how often it was fetched, and the last test
 * drives StreamInfoTask alone to pin its error codes.
 */
package com.calrovio.minionringtones;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The track info dialog (context group 6) and the fetches behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private ActivityController<Audio408595> controller;
    private Audio408595 activity;
    private HttpServer server;
    /**
     * Read on the server's thread, hence volatile; tests set it before the fetch.
     */
    private volatile String page;
    private volatile int status = 200;
    /**
     * Counts fetches of the status page, so a test can prove a second view did not fetch again.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stop()
    {
        // Stopped after each test so its port is released; statusPageErrorCodes stops it itself
        // and clears the field.
        if (server != null)
            server.stop(0);
    }

    /** Serves page as /7.html; gives a stream URI on that server. */
    private String serve() throws Exception
    {
        // Port 0 lets the system pick a free port; the URI below uses the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Nothing is served at /stream; the code under test reaches /7.html on the same host and
        // port from this URI, as the request counter shows.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void launch()
    {
        controller = new Host(RuntimeEnvironment.getApplication()).launch();
        activity = controller.get();
    }

    private int add(String uri, AudioItem.TrackType type)
    {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Appended after the bundled tracks, so its index is the last one, and its title is always
        // Extra.
        playlist.items.add(new AudioItem(uri, "Extra", null, type));
        return playlist.items.size() - 1;
    }

    /** Chooses Track info for the track as the context menu does; gives the dialog then shown. */
    private Dialog select(int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits (at most 10 s) for the fetch to end and runs what it posted; gives the latest dialog. */
    private Dialog settle() throws Exception
    {
        // Up to 1000 polls of 10 ms, ten seconds in all; each idles the main looper so results the
        // task posted get run.
        for (int i = 0; i < 1000 && activity.metadataTask != null; i++)
        {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails when the task never ended, rather than checking a dialog still in progress.
        assertNull(activity.metadataTask);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when its heading, line and text are all hidden. */
    private String section(Dialog dialog, String name)
    {
        int visible = 0;
        TextView text = null;
        for (String part : new String[] {"_heading", "_line", "_text"})
        {
            // Ids are looked up by name, so artist gives artist_heading, artist_line and
            // artist_text.
            View view = dialog.findViewById(activity.getResources().getIdentifier(name + part, "id", activity.getPackageName()));
            visible += view.getVisibility() == View.VISIBLE ? 1 : 0;
            if (view instanceof TextView)
                text = (TextView) view;
        }
        // A section only partly shown fails here, with the section name as the message.
        assertTrue(name, visible == 0 || visible == 3);
        return visible == 0 ? null : text.getText().toString();
    }

    private String title(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception
    {
        launch();
        // The host's part: a tag source named by the asset's place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio408595/playlist_848525_731979_408595/middle_tone.wav");
        // The same transform turns this fd and offset into the key the retriever sees, so the tags
        // below attach to the asset the activity opens.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Minions");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2015");

        // Index 1 is the middle bundled track; the progress dialog shows while its tags are read.
        Dialog progress = select(1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = settle();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Track info", ((TextView) info.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Middle Tone", title(info));
        assertEquals("The Minions", section(info, "artist"));
        assertEquals("Tones", section(info, "album"));
        assertEquals("2015", section(info, "year"));

        // Recreated, the screen shows the same dialog with the same text.
        activity = controller.recreate().get();
        // Idling lets the recreated screen show its restored dialog before it is fetched.
        shadowOf(getMainLooper()).idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Middle Tone", title(restored));
        assertEquals("The Minions", section(restored, "artist"));
        assertNull(section(info, "shoutcast"));
        assertEquals("A short middle beep", section(info, "description"));
    }

    @Test
    public void progressRestoredWhileTheListLoadsEndsInTheDialog() throws Exception
    {
        launch();
        // The fetch is held, so the new screen restores the progress dialog before its list is
        // loaded.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        select(1);
        activity = controller.recreate().get();
        Dialog info = settle();
        assertTrue(info.isShowing());
        assertEquals("Middle Tone", title(info));
    }

    @Test
    public void sectionsWithNoTextAreHidden() throws Exception
    {
        launch();
        // A file with only a year tag, then an asset with no tags at all: nothing of the file's
        // dialog may remain.
        int file = add("/sdcard/Music/song.mp3", AudioItem.TrackType.FILE);
        // For a file the metadata is keyed by its path, so no transform is needed.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_YEAR, "1999");
        select(file);
        Dialog info = settle();
        assertEquals("Extra", title(info));
        assertNull(section(info, "artist"));
        assertNull(section(info, "album"));
        assertEquals("1999", section(info, "year"));
        assertNull(section(info, "description"));

        // The first track has no tags registered, so after the file's dialog its year must be
        // hidden again while its description still shows.
        select(0);
        info = settle();
        assertEquals("Low Tone", title(info));
        assertNull(section(info, "year"));
        assertNull(section(info, "artist"));
        assertEquals("A short low beep", section(info, "description"));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception
    {
        String uri = serve();
        // Six numbers, then the song: the expected text reads them as listeners 12, status 1, peak
        // 40, maximum 100, unique 9 and bitrate 128; the commas inside the song survive, so the
        // rest of the line stays one field.
        page = "<html><body>12,1,40,100,9,128,Bob, Alice - Song</body></html>";
        launch();
        Dialog progress = select(add(uri, AudioItem.TrackType.LIVE_STREAM));
        assertTrue(progress.isShowing());
        Dialog info = settle();
        assertFalse(progress.isShowing());
        String n = System.lineSeparator();
        // The song follows the track title after a blank line.
        assertEquals("Extra" + n + n + "Bob, Alice - Song", title(info));
        assertEquals("Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", section(info, "shoutcast"));
        assertNull(section(info, "artist"));
    }

    @Test
    public void badStatusPageEndsTheSpinnerAndIsNotFetchedAgain() throws Exception
    {
        String uri = serve();
        page = "<html><body>Server is down</body></html>";
        launch();
        int index = add(uri, AudioItem.TrackType.LIVE_STREAM);
        Dialog progress = select(index);
        // No info dialog follows a bad page, so the latest dialog is still the progress dialog,
        // now dismissed.
        assertSame(progress, settle());
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // A second choice shows the dialog at once without a shoutcast section, and the counter
        // stays at 1.
        select(index);
        shadowOf(getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Extra", title(info));
        assertNull(section(info, "shoutcast"));
        assertEquals(1, requests.get());
    }

    /** Runs a StreamInfoTask on uri; gives "metadata" or the html and code of its error. */
    private String fetch(String uri) throws Exception
    {
        // A one-element array, so the anonymous callback can set the result.
        String[] result = new String[1];
        new StreamInfoTask(new StreamInfoTask.Callback()
        {
            @Override
            public void onMetadata(StreamMetadata metadata)
            {
                result[0] = "metadata";
            }

            @Override
            public void onError(String html, int errorCode)
            {
                result[0] = html + " " + errorCode;
            }
        }).execute(uri);
        // The same ten-second polling as settle, ending as soon as either callback has run.
        for (int i = 0; i < 1000 && result[0] == null; i++)
        {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void statusPageErrorCodes() throws Exception
    {
        String uri = serve();
        page = "<html><body>12,1,40,100,9,128</body></html>";
        // Only six fields and no song give -1, and the callback's first argument comes back as the
        // stream URI.
        assertEquals(uri + " -1", fetch(uri));
        page = "<html><body>12,1,forty,100,9,128,Song</body></html>";
        // A field that is not a number gives -3, as does a 404 reply below.
        assertEquals(uri + " -3", fetch(uri));
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        assertEquals("metadata", fetch(uri));
        status = 404;
        assertEquals(uri + " -3", fetch(uri));
        server.stop(0);
        server = null;
        // With the server stopped the connection fails, giving -2.
        assertEquals(uri + " -2", fetch(uri));
    }
}
