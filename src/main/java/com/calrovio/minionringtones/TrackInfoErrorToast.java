/*
 * A Runnable for the activity's UI thread that removes dialog 3 and shows the
 * unable_to_get_track_info toast.
 */
package com.calrovio.minionringtones;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    final Audio408595 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorToast(Audio408595 activity)
    {
        this.activity = activity;
    }
}
