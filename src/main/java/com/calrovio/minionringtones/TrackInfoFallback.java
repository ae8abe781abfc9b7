/*
 * Fills the activity's track info fields from the item alone and opens dialog 2. The fields end up
 * as TrackInfoCallback leaves them when it gets no tags.
 */
package com.calrovio.minionringtones;

/**
 * Fallback for when no track info is available. Only title and description come from the item, and
 * every other field is blanked before showDialog(2).
 */
final class TrackInfoFallback
    implements Runnable
{

    final Audio408595 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearMetadataTask();
        // Unlike TrackInfoCallback, this clears both the task and the pending track before any
        // field is set.
        activity.clearPendingTrack();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoFallback(Audio408595 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
