package com.calrovio.minionringtones;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final Audio408595 this$0;
    final AudioItem val$item;

    /**
     * Every track info field is reassigned, with blanks when trackInfo is null, so nothing from an
     * earlier item remains. All fields are set before showDialog(2) is called.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.clearMetadataTask();
        this$0.trackInfoTitle = val$item.title;
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrack();
        this$0.showDialog(2);
    }

    TrackInfoCallback(Audio408595 audio408595, AudioItem item)
    {
        this$0 = audio408595;
        val$item = item;
    }
}
