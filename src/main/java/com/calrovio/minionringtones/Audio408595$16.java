package com.calrovio.minionringtones;

final class Audio408595$16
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
        Audio408595.access$4600(this$0);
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
        Audio408595.access$4400(this$0);
        this$0.showingTrackInfo = true;
        Audio408595.access$4800(this$0);
        this$0.showDialog(2);
    }

    Audio408595$16(Audio408595 audio408595, AudioItem item)
    {
        this$0 = audio408595;
        val$item = item;
    }
}
