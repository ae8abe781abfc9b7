/*
 * Works like the path-based reader, except that the retriever reads the byte range the descriptor
 * marks inside a packed asset file. The result, or null on failure, reaches the listener on the
 * main thread.
 */
package com.calrovio.minionringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes when done, and
 * hands them to the listener.
 */
public class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit reading to this asset, since the descriptor can cover a
            // file that holds other data too.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever could not read the file.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                // The task owns the descriptor and closes it once reading is over, so callers must
                // not reuse it after execute.
                afd.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        // trackInfo is null when the asset could not be read.
        listener.onTrackInfo(trackInfo);
    }
}
