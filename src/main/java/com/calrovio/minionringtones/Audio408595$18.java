package com.calrovio.minionringtones;

import android.widget.Toast;

final class Audio408595$18
    implements Runnable
{

    final Audio408595 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio408595$18(Audio408595 audio408595)
    {
        this$0 = audio408595;
    }
}
