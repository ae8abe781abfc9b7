package com.calrovio.minionringtones;

/**
 * Fallback for when no track info is available. Only title and description come from the item, and
 * every other field is blanked before showDialog(2).
 */
final class Audio408595$17
    implements Runnable
{

    final Audio408595 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearMetadataTask();
        this$0.clearPendingTrack();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio408595$17(Audio408595 audio408595, AudioItem item)
    {
        this$0 = audio408595;
        val$item = item;
    }
}
