/*
 * Passes StreamInfoTask results for one item to Audio408595: success opens the track info dialog,
 * and failure clears the activity's pending state and shows a toast.
 */
package com.calrovio.minionringtones;

/**
 * Result callback for one item's stream info. Metadata is forwarded with the captured item. Errors
 * end the progress dialog, and store the html only for codes -1 and -3.
 */
final class StreamInfoCallback implements StreamInfoTask.Callback
{

    final Audio408595 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // The progress dialog goes whatever the code, with the unable_to_get_track_info toast.
        activity.clearMetadataTask();
        activity.clearPendingTrack();
        activity.runOnUiThread(new TrackInfoErrorToast(activity));
        // The order of the cases does not matter; ERROR_IO (-2) and any other code return early,
        // so lastBadHtml keeps whatever an earlier failure stored.
        switch(errorCode)
        {
        default:
            return;

        case -3:
        case -1: 
            activity.lastBadHtml = html;
            break;
        }
    }

    StreamInfoCallback(Audio408595 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
