/*
 * Reads the user's saved choice of player from the default shared preferences under the key
 * player_type.
 */
package com.calrovio.minionringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences, kept in the app's default shared preferences. */
final class PodcastPreferences
{
    /** The saved player type by name, STREAM when none is saved. */
    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name matches no PlayerType
        // constant exactly, case included.
        return PlayerType.valueOf(name);
    }
}
