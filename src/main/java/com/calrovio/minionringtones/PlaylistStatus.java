/*
 * Lists the load, expand and save stages with their outcomes; loading and expanding also have a
 * cancelled outcome, and saving does not.
 */
package com.calrovio.minionringtones;

/** The playlist manager's status, as it persists it and reports it in broadcasts. */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
