/*
 * onHandleIntent reads the three extras and installCopy picks the shared folder and the MediaStore
 * flags from the type, writing the bytes through copy. The returned row then becomes the default
 * for that type. A null row, an IOException or a SecurityException leaves the ERROR action in
 * place. As an IntentService, it handles intents one at a time on a single worker thread, so two
 * installs never overlap.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Installs a track's sound as the device default ringtone, notification sound or alarm sound.
 * Audio408595.setRingtoneForTrack starts it with the track, the playlist's asset folder and a
 * RingtoneManager type. The asset is copied into the shared folder for that kind (Ringtones,
 * Notifications or Alarms), registered in MediaStore with that kind's flag and made the default;
 * the outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem aItem = intent.getParcelableExtra("com.example.minionringtones.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.minionringtones.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra, the request is treated as a ringtone.
        int ringtoneType = intent.getIntExtra("com.example.minionringtones.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and changes only once the default is set, so a null row and a
        // caught exception both report ERROR.
        String action = "com.example.minionringtones.SetRingtoneService.ERROR";
        try
        {
            Uri uri = installCopy(aItem, folder, ringtoneType);
            if (uri != null)
            {
                // setActualDefaultRingtoneUri writes system settings, and without permission to do
                // so it throws SecurityException; the catch below still lets the ERROR broadcast
                // go out.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = "com.example.minionringtones.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
        }
        // Sent whether or not the install succeeded, after all the work is done.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the asset folder/uri (uri alone when the folder is empty, as the activity opens it)
     * under its own file name into the shared folder for the type, and registers it in MediaStore.
     * From Android 10 MediaStore places the file from the relative path and the bytes go through
     * the row's stream; before that the file is written to the public directory and registered by
     * its path. Returns the row's uri, or null when MediaStore refuses the row; a row whose copy
     * fails is removed again.
     */
    private Uri installCopy(AudioItem aItem, String folder, int ringtoneType) throws IOException
    {
        String dirType;
        // Any type other than notification or alarm, a combined one included, goes to the
        // Ringtones folder.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                dirType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                dirType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                dirType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // For example, folder "sounds" and uri "a.mp3" give the asset path "sounds/a.mp3"; a null
        // or empty folder uses the uri as it is.
        String assetName = folder != null && folder.length() > 0 ? folder + "/" + aItem.uri : aItem.uri;
        // Only the last path segment names the copy: uri "x/a.mp3" gives "a.mp3", so two tracks
        // with the same file name get the same target name.
        String fileName = new File(aItem.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, aItem.title);
        // The MIME type comes from the file extension alone, and an extension it does not know
        // gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        // Exactly one of the three flags is true for a ringtone, notification or alarm type; for
        // any other type all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
            // The insert must come first, because the stream the bytes go to belongs to the new
            // row.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
            {
                try
                {
                    copy(assetName, resolver.openOutputStream(uri));
                }
                catch (IOException e)
                {
                    // A row without its sound would stay in the user's list of sounds.
                    resolver.delete(uri, null, null);
                    // Rethrown so that onHandleIntent reports ERROR.
                    throw e;
                }
            }
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // isDirectory is checked first because mkdirs returns false for a directory that
            // already exists.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            File file = new File(dir, fileName);
            // The file is written before the insert so that SIZE below reads its final length.
            copy(assetName, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // getContentUriForPath chooses the MediaStore table for the storage that holds the
            // path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        return uri;
    }

    /** Writes the whole asset to out and closes both. */
    private void copy(String assetName, OutputStream out) throws IOException
    {
        // If opening the asset throws, the output that was already opened is still closed; the
        // resources close in reverse order, input first.
        try (OutputStream o = out; InputStream in = getAssets().open(assetName))
        {
            byte[] buffer = new byte[8192];
            int count;
            // Reads in 8 KiB chunks until read returns -1; write passes count because the last
            // chunk is usually partial.
            while ((count = in.read(buffer)) != -1)
                o.write(buffer, 0, count);
        }
    }
}
