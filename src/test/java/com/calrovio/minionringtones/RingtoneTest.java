/*
 * Exercises the long-press menu of a track row and what it starts: installing a copy of the track
 * as the ringtone, notification or alarm default, and sending a share text. Each test calls launch
 * first, which mounts storage, may grant the storage permission and keeps the activity and its
 * playlist. menu and pick then lay out the list, long-press a row and click an item, and settle
 * the host so the copy has run before installed reads the default back from MediaStore. Permission
 * steps are answered by hand: press clicks a dialog button, and answer replays the system's
 * storage result.
 */
package com.calrovio.minionringtones;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track context menu, setting a track as a default sound, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Menu item titles; items are found by their text, not by position.
     */
    static final String RT = "Set as ringtone", NS = "Set as notification sound", AS = "Set as alarm sound";
    /**
     * The one permission granted up front or reported in replayed permission results.
     */
    static final String[] PERM = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    Host host;
    Audio408595 a;
    Playlist playlist;

    void launch(boolean grant)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERM);
        host = new Host(RuntimeEnvironment.getApplication());
        a = host.launch().get();
        // Read by reflection, so tests can change the very items the menu acts on.
        playlist = ReflectionHelpers.getField(a, "playlist");
    }

    /** Long-presses the row and returns the context menu's list. */
    ListView menu(int row)
    {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Measuring and laying out creates the row views; without them getChildAt returns null.
        // 1080 by 1920 leaves room for all three rows.
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    List<String> titles(ListView menu)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(menu.getAdapter().getItem(i).toString());
        return titles;
    }

    void click(ListView menu, String title)
    {
        // Clicks by the title's position, so tests need not know the menu order; settle then runs
        // the work the click started.
        shadowOf(menu).performItemClick(titles(menu).indexOf(title));
        host.settle();
    }

    void pick(int row, String title)
    {
        click(menu(row), title);
    }

    /** The MediaStore row the default of the type points at: title, flags, folder; null when unset. */
    String installed(int type)
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, type);
        // No default is set for the type, which callers read as nothing installed.
        if (uri == null)
            return null;
        try (Cursor c = a.getContentResolver().query(uri, new String[]{"title", "is_ringtone", "is_notification", "is_alarm", "relative_path"}, null, null, null))
        {
            c.moveToFirst();
            // Joins title, the three flags as digits and the folder: a row titled Low Tone with
            // only is_ringtone set, in Ringtones, gives "Low Tone 100 Ringtones".
            return c.getString(0) + " " + c.getInt(1) + c.getInt(2) + c.getInt(3) + " " + c.getString(4);
        }
    }

    /** Collects the local broadcasts of the action. */
    List<String> listen(String action)
    {
        List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(action));
        // Filled as broadcasts arrive, so it must be made before the step that sends them.
        return actions;
    }

    /** Settings.System.canWrite follows the app op. */
    void canWrite(boolean yes)
    {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses a button of the permission dialog (the support AlertDialog). */
    void press(int which)
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Settling runs whatever the button started before the caller checks.
        host.settle();
    }

    @Test
    public void longPressShowsMenuWithRingtoneOnlyWithPhoneRadio()
    {
        launch(true);
        assertEquals(Arrays.asList(RT, NS, AS, "Share"), titles(menu(0)));
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio the ringtone item is left out and the other three keep their order.
        assertEquals(Arrays.asList(NS, AS, "Share"), titles(menu(0)));
    }

    @Test
    public void eachItemInstallsACopyOfTheTrackAsThatDefault() throws Exception
    {
        launch(true);
        List<String> actions = listen("com.example.minionringtones.SetRingtoneService.RINGTONE_SET");
        String[] items = {RT, NS, AS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // Expected installed() strings: each track lands in its type's folder with only that
        // type's flag set.
        String[] rows = {"Low Tone 100 Ringtones", "Middle Tone 010 Notifications", "High Tone 001 Alarms"};
        for (int i = 0; i < 3; i++)
        {
            pick(i, items[i]);
            assertEquals(rows[i], installed(types[i]));
            try (InputStream copy = a.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(a, types[i]));
                 InputStream asset = a.getAssets().open(playlist.folder + "/" + playlist.getItem(i).uri))
            {
                // Byte equality with the asset shows the default points at a full copy of the
                // track.
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
        // One RINGTONE_SET broadcast for each default set.
        assertEquals(3, actions.size());
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreen()
    {
        launch(true);
        canWrite(false);
        pick(0, AS);
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The settings screen is started for result with code 50, and its data names this package.
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:com.calrovio.minionringtones", started.intent.getDataString());
        // Back without the grant: the request is dropped.
        shadowOf(a).receiveResult(started.intent, 0, null);
        canWrite(true);
        // Granting afterwards and replaying the result installs nothing, so the dropped request is
        // not kept anywhere.
        a.onActivityResult(50, 0, null);
        host.settle();
        assertNull(installed(TYPE_ALARM));
        // Granted on the settings screen: the request goes on.
        canWrite(false);
        pick(1, AS);
        press(AlertDialog.BUTTON_POSITIVE);
        canWrite(true);
        // Here the grant is in place before the result returns, so the pending alarm request for
        // row 1 is carried out.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, null);
        host.settle();
        assertEquals("Middle Tone 001 Alarms", installed(TYPE_ALARM));
        // The negative button drops it.
        canWrite(false);
        pick(2, AS);
        press(AlertDialog.BUTTON_NEGATIVE);
        canWrite(true);
        // After the negative button, a later result with the grant in place changes nothing; the
        // alarm stays Middle Tone.
        a.onActivityResult(50, 0, null);
        host.settle();
        assertEquals("Middle Tone 001 Alarms", installed(TYPE_ALARM));
    }

    /** Answers the storage request the way the system does and returns its request code. */
    int answer(int result)
    {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // RESULT_OK with the permission names and results extras is the shape of the system's
        // reply; the given result decides grant or denial.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERM)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        host.settle();
        // The request code is what tells the activity which menu item the storage request was for.
        return request.requestCode;
    }

    @Test
    public void storageRequestCodesCarryTheType()
    {
        launch(false);
        pick(0, RT);
        // Codes 1, 2 and 3 follow the ringtone, notification and alarm items; a denied request
        // installs nothing.
        assertEquals(1, answer(PackageManager.PERMISSION_DENIED));
        assertNull(installed(TYPE_RINGTONE));
        pick(1, NS);
        assertEquals(2, answer(PackageManager.PERMISSION_GRANTED));
        pick(2, AS);
        assertEquals(3, answer(PackageManager.PERMISSION_GRANTED));
        assertEquals("Middle Tone 010 Notifications", installed(TYPE_NOTIFICATION));
        assertEquals("High Tone 001 Alarms", installed(TYPE_ALARM));
        assertNull(installed(TYPE_RINGTONE));
        // Refused before: the rationale dialog asks again with the same code.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(PERM[0], true);
        pick(0, RT);
        // The positive button of the rationale dialog sends the request again, still with code 1,
        // and granting it now installs the ringtone.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, answer(PackageManager.PERMISSION_GRANTED));
        assertEquals("Low Tone 100 Ringtones", installed(TYPE_RINGTONE));
    }

    @Test
    public void failedChecksToastAndSetNothing()
    {
        launch(true);
        // Unmounted storage makes every set item fail before any copy, each toast naming its own
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String[] items = {RT, NS, AS}, names = {"ringtone", "notification sound", "alarm sound"};
        for (int i = 0; i < 3; i++)
        {
            pick(0, items[i]);
            assertEquals("No storage is available to save the " + names[i] + ".", ShadowToast.getTextOfLatestToast());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream track is refused with a toast instead of being copied.
        playlist.getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        pick(0, AS);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // The menu is opened while the phone radio is still present, so the ringtone item is
        // there; removing the radio afterwards shows the check is repeated at click time.
        ListView menu = menu(1);
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        click(menu, RT);
        assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
        // A copy that fails is reported as ERROR.
        List<String> actions = listen("com.example.minionringtones.SetRingtoneService.ERROR");
        // Pointing the track at an asset that does not exist makes the copy fail.
        playlist.getItem(2).uri = "missing.wav";
        pick(2, NS);
        assertEquals(1, actions.size());
        // No row is left in external audio after the failed copy, and none of the three defaults
        // was set in this test.
        try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertEquals(0, c.getCount());
        }
        for (int type : new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM})
            assertNull(installed(type));
        try
        {
            // getRingtoneTypeName, called by reflection, throws IllegalArgumentException for
            // TYPE_ALL.
            ReflectionHelpers.callInstanceMethod(a, "getRingtoneTypeName", ReflectionHelpers.ClassParameter.from(int.class, RingtoneManager.TYPE_ALL));
            throw new AssertionError("accepted TYPE_ALL");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    String share(int row)
    {
        pick(row, "Share");
        // The share starts an ACTION_SEND activity; its text is returned for the callers' checks.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTrackTitle()
    {
        launch(true);
        assertEquals("Listening to Middle Tone", share(1));
    }

    @Test
    public void shareTextForms()
    {
        launch(true);
        AudioItem item = playlist.getItem(0);
        // Each case sets artist, album and year and gives the expected text: the title, then the
        // non-null ones in that order, comma separated, in parentheses.
        String[][] cases = {
                {"Ar", "Al", "1999", "Low Tone (Ar, Al, 1999)"}, {"Ar", null, "1999", "Low Tone (Ar, 1999)"},
                {null, "Al", "1999", "Low Tone (Al, 1999)"}, {null, "Al", null, "Low Tone (Al)"},
                {null, null, "1999", "Low Tone (1999)"}, {"Ar", null, null, "Low Tone (Ar)"}};
        for (String[] c : cases)
        {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            assertEquals("Listening to " + c[3], share(0));
        }
        // A URL uri is appended after the details, while the asset file names in the cases above
        // never appear.
        item.uri = "http://127.0.0.1/x.mp3";
        assertEquals("Listening to Low Tone (Ar) http://127.0.0.1/x.mp3", share(0));
        // An empty title drops both the title and the details, leaving only the URL.
        item.title = "";
        assertEquals("Listening to http://127.0.0.1/x.mp3", share(0));
        item.uri = null;
        // With no title and no uri only the prefix is left.
        assertEquals("Listening to ", share(0));
    }
}
