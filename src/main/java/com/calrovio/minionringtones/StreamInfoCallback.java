package com.calrovio.minionringtones;

/**
 * Result callback for one item's stream info. Metadata is forwarded with the captured item. Errors
 * end the progress dialog, and store the html only for codes -1 and -3.
 */
final class StreamInfoCallback implements StreamInfoTask.Callback
{

    final Audio408595 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        this$0.showTrackInfoDialog(val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // The progress dialog goes whatever the code, with the unable_to_get_track_info toast.
        this$0.clearMetadataTask();
        this$0.clearPendingTrack();
        this$0.runOnUiThread(new Audio408595$18(this$0));
        switch(errorCode)
        {
        default:
            return;

        case -3:
        case -1: 
            this$0.lastBadHtml = html;
            break;
        }
    }

    StreamInfoCallback(Audio408595 audio408595, AudioItem item)
    {
        this$0 = audio408595;
        val$item = item;
    }
}
