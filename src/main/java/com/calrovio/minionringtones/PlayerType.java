/*
 * A single-value enum, so every PlayerType value is STREAM.
 */
package com.calrovio.minionringtones;

/** How tracks are played; the soundboard only streams them from where they are. */
public enum PlayerType
{
    STREAM
}
