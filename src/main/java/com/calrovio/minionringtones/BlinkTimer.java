/*
 * Keeps one Runnable, set once in the constructor and never replaced.
 */
package com.calrovio.minionringtones;

/** Holds the tick that blinks the current time display. */
final class BlinkTimer
{
    final Runnable tick;

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }
}
