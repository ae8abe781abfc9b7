package com.calrovio.minionringtones;

import android.os.AsyncTask;

/**
 * A fetch of what is known of one track for the track info dialog. The activity holds the running
 * one as metadataTask, executes it with the track's URI or asset descriptor and cancels it when the
 * progress dialog is cancelled. Results are delivered on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
