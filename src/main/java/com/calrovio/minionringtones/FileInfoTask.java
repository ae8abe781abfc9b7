/*
 * Reads one track's metadata on a worker thread with MediaMetadataRetriever and turns it into a
 * TrackInfo with TrackInfo.from. The result reaches the listener on the main thread, or null when
 * the source cannot be read.
 */
package com.calrovio.minionringtones;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by a file path or a web address and hands them to the listener. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // Only the first parameter is read.
        String path = params[0];
        // A fresh retriever is made for each run and released in finally, whatever the outcome.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Older releases open the plain form's argument as a file path; a web address needs
            // the form with request headers.
            if (URLUtil.isNetworkUrl(path))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
            return TrackInfo.from(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever could not read the file.
            return null;
        }
        finally
        {
            // The catch is there because release is declared to throw IOException; a failure to
            // release is ignored.
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // A null trackInfo means the source could not be read, so the listener must accept null.
        listener.onTrackInfo(trackInfo);
    }
}
