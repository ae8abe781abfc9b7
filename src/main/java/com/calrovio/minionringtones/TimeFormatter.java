/*
 * Turns a position in milliseconds into m:ss text.
 */
package com.calrovio.minionringtones;

/** Formats a position in a track for the time display. */
final class TimeFormatter
{
    /**
     * Minutes and two-digit seconds, seconds rounded down: 65000 gives "1:05". Minutes are not
     * split into hours (an hour gives "60:00"). Callers pass no negative position.
     */
    static String format(int milliseconds)
    {
        // Integer division drops the remainder: 1999 gives 1 second.
        int seconds = milliseconds / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
