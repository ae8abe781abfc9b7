/*
 * Extends AudioService only to answer binds with a LocalBinder around this instance, so the screen
 * calls it directly.
 */
package com.calrovio.minionringtones;

import android.content.Intent;
import android.os.IBinder;

/** The playback service the soundboard screen binds to (action soundboard.action.START). */
public class SoundboardService extends AudioService
{
    /** Hands the screen this service itself; it runs in the same process. */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }
}
