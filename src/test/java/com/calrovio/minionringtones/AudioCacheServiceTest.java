/*
 * Tests AudioCacheService and the Audio408595 screen's context-menu groups under Robolectric, with
 * downloads served by a loopback HttpServer. Each test gets a fresh Host, which binds the real
 * services and runs whatever they start. Every local broadcast the cache service sends is recorded
 * in seen, so assertions can check which ones arrived after host.settle() or await. The server
 * always answers 200 with the full length of BODY. It labels paths ending in .html as text/html
 * and everything else as audio/wav. For /slow paths it holds the response after the first 1000
 * bytes until release is counted down, which keeps a download reliably in progress.
 */
package com.calrovio.minionringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache service's requests and the screen's cache groups, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Only its length is ever checked: against the size of the saved file and against the progress
     * maximum of the download notification.
     */
    private static final byte[] BODY = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every received broadcast, in arrival order and with duplicates kept, so tests
     * only ask whether an action is present. It is synchronized because await polls it between
     * looper idles.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds /slow responses midway. The cancel test counts it down, and tearDown always does, so
     * no handler thread is left waiting out its 10 s timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Accept header of the most recent request. It is written on the server's handler thread and
     * read by the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Built anew for each test; its constructor clears statics that Robolectric carries over from
     * the previous test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        // Saved downloads must land under external storage (the first test asserts their path
        // starts there), so the shadow reports storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the port actually bound
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is declared up front, even for /slow, so the client knows the total
            // before the rest arrives; the cancel test asserts the progress maximum equals
            // BODY.length.
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody())
            {
                // Sending and flushing the first 1000 bytes before any wait lets the client report
                // progress above zero while a /slow response is held.
                out.write(BODY, 0, 1000);
                out.flush();
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                // Reached after release or after the 10 s timeout; if the client has already
                // closed the connection, the write throws and the catch below absorbs it.
                out.write(BODY, 1000, BODY.length - 1000);
            }
            catch (Exception e)
            {
                // The client went away: a cancelled download.
            }
        });
        server.start();
        // Ends in a slash, so tests append bare file names such as tone.wav.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host(app);
        // One filter covers all five of the service's broadcasts; the receiver only records the
        // action.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        for (String action : new String[] {AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration must follow new Host(app) above, because that constructor nulls the
        // LocalBroadcastManager singleton; a receiver registered earlier would sit on the
        // discarded instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Lets any held /slow handler finish before the server stops; stop(0) does not wait for
        // exchanges in progress.
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService cache()
    {
        // The instance Host created for bindService. Host.run also routes started cache intents to
        // this same object, so tests and the screen act on one map.
        return (AudioCacheService) host.running.get(AudioCacheService.class);
    }

    /** Launches the screen with its first track at uri on the server. */
    private Audio408595 launch(String name)
    {
        // launch() has already settled, so the screen's playlist exists before its first item is
        // pointed at the server. The field is read by its private name "playlist".
        Audio408595 activity = host.launch().get();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.get(0).uri = base + name;
        playlist.items.get(0).type = AudioItem.TrackType.URL;
        return activity;
    }

    private static void select(Audio408595 activity, int group, int index)
    {
        // The screen's context handler reads the group id to pick the action and the item id as
        // the track index. The last test relies on this: index 1 targets the playing track and
        // index 0 another one.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 500 times, about 5 s. Each pass idles the main looper so that results
        // posted from worker threads are delivered before the condition is checked again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check turns a timeout into a test failure instead of a hang.
        assertTrue(condition.getAsBoolean());
    }

    private Intent nextStarted()
    {
        // Pops the oldest intent that startService recorded and returns null once none are left,
        // so every call consumes one.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void downloadGroupFetchesRecordsSavesAndLoadsBack() throws Exception
    {
        select(launch("tone.wav"), 12, 0);
        // Runs the downloader the screen started, and then whatever that download starts in turn,
        // such as the save.
        host.settle();
        String url = base + "tone.wav";
        String path = cache().getPath(url);
        // accept holds the header of the last request, which here is the only one the server
        // received.
        assertEquals("audio/*", accept);
        assertTrue(seen.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(cache().isDownloaded(url));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(BODY.length, new File(path).length());
        // The last download saved the cache, which a new instance loads back.
        assertTrue(seen.contains(AudioCacheService.BROADCAST_SAVED));
        // LOAD_CACHE without a name reloads the current file.
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        // The reload runs through the started-service path to the same bound instance, which must
        // still know the URL afterwards.
        host.settle();
        assertTrue(seen.contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache().isDownloaded(url));
        // Sets the static entry for this file name to null before a second service instance
        // selects the same file. That instance must then report the same record and path as the
        // first.
        AudioCacheService.putCache("audio_cache.dat", null);
        // This instance is built outside Host.running, so only the direct calls below reach it;
        // settle still runs any intents it starts.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("audio_cache.dat", false);
        host.settle();
        assertTrue(fresh.isDownloaded(url));
        assertEquals(path, fresh.getPath(url));
    }

    @Test
    public void playWhenCachedSendsAutoplayAfterDownload() throws Exception
    {
        select(launch("tone.wav"), 11, 0);
        Intent play = null;
        // Runs each started intent through the host until the PLAY intent appears; that one is
        // kept rather than run so its extras can be inspected. If the queue empties first, play
        // stays null and the assertion below fails.
        for (Intent intent; play == null && (intent = nextStarted()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            if ("com.example.minionringtones.audio.action.PLAY".equals(intent.getAction()))
                play = intent;
            else
                host.run(intent);
        }
        assertNotNull(play);
        assertTrue(seen.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // The autoplay request names the track the menu item was chosen on, index 0.
        assertEquals(0, play.getIntExtra("com.example.minionringtones.extra.TRACK_INDEX", -1));
    }

    @Test
    public void htmlAnswerEndsInError()
    {
        String url = base + "page.html";
        // Sent straight to the service, without the screen; the server answers this path with
        // text/html.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.settle();
        assertTrue(seen.contains(AudioCacheService.BROADCAST_ERROR));
        assertEquals(CacheItem.State.ERROR, cache().getItem(url).status);
        // The failed download must leave no file at the path the record reserves.
        assertFalse(new File(cache().getPath(url)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelGroupStopsRunningDownloadAfterProgressShows() throws Exception
    {
        Audio408595 activity = launch("slow.wav");
        select(activity, 12, 0);
        // The downloader is built directly rather than through Host.run, which destroys an
        // IntentService as soon as its looper idles. This test must keep the instance alive to
        // deliver a CANCEL while the download is still in progress.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted())
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows progress above zero, which the server's flushed first
        // 1000 bytes make possible while the rest is held.
        await(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(BODY.length, shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        select(activity, 13, 0);
        // The cancel group only starts the CANCEL intent; the test delivers it itself below.
        Intent cancel = nextStarted();
        assertEquals("com.calrovio.minionringtones.FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered on the main thread with startId 2 while the worker is still blocked reading
        // the held response.
        downloader.get().onStartCommand(cancel, 0, 2);
        release.countDown();
        // Once the response is released, idling the worker's looper, read by its private name
        // mServiceLooper, lets the interrupted download finish. The main looper idle then delivers
        // its results.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String url = base + "slow.wav";
        // A cancelled download is recorded as CANCELLED, keeps no file and never sends DOWNLOADED.
        assertEquals(CacheItem.State.CANCELLED, cache().getItem(url).status);
        assertFalse(new File(cache().getPath(url)).exists());
        assertFalse(seen.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        downloader.destroy();
    }

    @Test
    public void deleteGroupRemovesFileAndBroadcastsDeleted() throws Exception
    {
        Audio408595 activity = launch("tone.wav");
        select(activity, 12, 0);
        host.settle();
        String url = base + "tone.wav";
        File file = new File(cache().getPath(url));
        assertTrue(file.exists());
        select(activity, 19, 0);
        // The deletion is reported asynchronously, so the test polls for DELETED instead of
        // settling once.
        await(() -> seen.contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(url));
    }

    @Test
    public void selectPauseStopAndResetGroupsActOnTheCurrentTrackOnly()
    {
        // A 1000 ms duration with no preparation delay lets the shadow player prepare every source
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio408595 activity = host.launch().get();
        // The instance Host bound under SoundboardService, used through AudioService's methods.
        AudioService player = (AudioService) host.running.get(SoundboardService.class);
        String other = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getUriAt(0);
        // A stored value on track 0, which is not the track about to play, so the reset group's
        // effect on it can be seen.
        cache().setValue(other, 5);
        select(activity, 14, 1);
        host.settle();
        assertTrue(player.isPlaying());
        // On another track pause and stop do nothing, and reset only clears its stored value.
        for (int group = 16; group <= 18; group++)
            select(activity, group, 0);
        host.settle();
        assertTrue(player.isPlaying());
        // Of those three, only reset had any effect: track 0's value went from 5 to 0 while track
        // 1 kept playing.
        assertEquals(0, cache().getItem(other).value);
        select(activity, 16, 1);
        host.settle();
        assertTrue(player.isPaused());
        select(activity, 17, 1);
        host.settle();
        assertTrue(player.isStopped());
        select(activity, 15, 1);
        host.settle();
        assertTrue(player.isPlaying());
        select(activity, 18, 1);
        // No settle is needed here: the reset on the current track takes effect before
        // onContextItemSelected returns.
        assertFalse(player.hasTrack());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception
    {
        AudioCacheService service = cache();
        // Each selectFile switches the service's current map; a.dat is current when the download
        // is requested.
        service.selectFile("a.dat", false);
        String url = base + "tone.wav";
        service.download(url);
        // The selection changes before settle runs the downloader, so the result has to reach
        // a.dat's map even though b.dat is now current.
        service.selectFile("b.dat", false);
        host.settle();
        assertTrue(AudioCacheService.getCache("a.dat").isDownloaded(url));
        // The record is also in a.dat's saved file, not only in its in-memory map.
        assertTrue(AudioCacheLoader.load(app, "a.dat").isDownloaded(url));
        // b.dat's map, now current, gained nothing from the download.
        assertFalse(service.contains(url));
        assertTrue(seen.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void lastOfSeveralDownloadsSavesAndLeavesTheForeground() throws Exception
    {
        AudioCacheService service = cache();
        service.selectFile("audio_cache.dat", false);
        host.settle();
        service.download(base + "one.wav");
        service.download(base + "two.wav");
        // A URI already pending starts no second download.
        service.download(base + "one.wav");
        Intent first = nextStarted();
        Intent second = nextStarted();
        assertNull(nextStarted());
        // After one of the two downloads, the service still has one pending, so it stays in the
        // foreground and starts nothing else.
        host.run(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNull(nextStarted());
        host.run(second);
        shadowOf(Looper.getMainLooper()).idle();
        // Only when the last pending download ends does the service leave the foreground and start
        // an AudioCacheSaver.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void requestsThatStartNoDownloaderLeaveTheCountAndTheForegroundAlone() throws Exception
    {
        AudioCacheService service = cache();
        service.selectFile("audio_cache.dat", false);
        host.settle();
        String url = base + "one.wav";
        service.download(url);
        // one.wav is now downloaded, and the service has already left the foreground.
        host.settle();
        // Neither a request without a URI nor one for a track already in the cache starts a downloader.
        assertFalse(service.download(null));
        // A track already in the cache returns true, yet, like the null request, starts no
        // downloader.
        assertTrue(service.download(url));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.download(base + "two.wav");
        host.run(nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        // If either request above had counted as pending, this single download would not bring the
        // count to zero, and the service would neither leave the foreground nor start the saver.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void legacyCacheMergesAndSavesOnlyWhenChanged() throws Exception
    {
        String url = base + "old.wav";
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFileName(url, "old.wav");
        legacy.setDownloaded(url, true);
        // Writes a map under the old file name before launch, so the screen's startup finds it and
        // merges it into audio_cache.dat.
        AudioCacheSaver.save(app, "Audio408595_cache.dat", legacy);
        host.launch();
        assertTrue(cache().isDownloaded(url));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(url));
        // The old name is now reported as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio408595_cache.dat"));
        // The old file is removed asynchronously, hence the poll.
        await(() -> !app.getFileStreamPath("Audio408595_cache.dat").exists());
        // The merge is a change, so SAVE_CACHE with ONLY_IF_CHANGED writes; a second one does not.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        app.startService(save);
        host.settle();
        assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isDownloaded(url));
        assertTrue(seen.contains(AudioCacheService.BROADCAST_SAVED));
        // Deleting the written file lets the second save show whether it wrote anything: the file
        // stays absent because nothing changed since the first save.
        app.getFileStreamPath("audio_cache.dat").delete();
        app.startService(save);
        host.settle();
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void mergeKeepsTheDownloadedRecordAndDeletesTheUnusedFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The listener records key, path and success for every file the map deletes, so the test
        // can check that exactly one removal happens.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // The files must exist on disk so the merge has something to delete and b's path can be
        // checked for existence.
        new File(mine.getDirectory()).mkdirs();
        for (String name : new String[] {"a1.wav", "a2.wav", "b1.wav"})
            new File(mine.getDirectory(), name).createNewFile();
        // a: both downloaded, the incoming record wins; b: only mine is downloaded; c: only theirs.
        mine.setFileName("a", "a1.wav");
        mine.setDownloaded("a", true);
        theirs.setFileName("a", "a2.wav");
        theirs.setDownloaded("a", true);
        mine.setFileName("b", "b1.wav");
        mine.setDownloaded("b", true);
        theirs.setStatus("b", CacheItem.State.QUEUED);
        theirs.setValue("c", 7);
        mine.merge(theirs);
        // Deletion does not happen on the test thread, so the test polls; exactly one deletion is
        // expected, for a's unused file.
        await(() -> deleted.size() == 1);
        String a1 = new File(mine.getDirectory(), "a1.wav").getPath();
        assertEquals("a " + a1 + " true", deleted.get(0));
        assertFalse(new File(a1).exists());
        // For a, where both records are downloaded, the merged record takes theirs, so a's path
        // now names a2.wav.
        assertEquals(theirs.getPath("a"), mine.getPath("a"));
        assertTrue(new File(mine.getPath("b")).exists());
        assertTrue(mine.isDownloaded("b"));
        // c, known only to theirs, is added along with its value of 7.
        assertEquals(7, mine.getItem("c").value);
        // A new download never takes a name in use.
        assertEquals("a2-1.wav", mine.newFileName("http://h/x/a2.wav?q=1"));
    }
}
