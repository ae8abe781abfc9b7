/*
 * Receives the tags for one item and fills the activity's track info fields from them and from the
 * item, then shows dialog 2.
 */
package com.calrovio.minionringtones;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final Audio408595 activity;
    final AudioItem item;

    /**
     * Every track info field is reassigned, with blanks when trackInfo is null, so nothing from an
     * earlier item remains. All fields are set before showDialog(2) is called.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, as on the error and fallback paths.
        activity.removeDialog(3);
        activity.clearMetadataTask();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            // Tags are copied as they are, so a missing one stays null here, unlike the blank
            // strings of the null branch.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The pending track is cleared only after every field is set, just before the dialog
        // opens.
        activity.clearPendingTrack();
        activity.showDialog(2);
    }

    TrackInfoCallback(Audio408595 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
