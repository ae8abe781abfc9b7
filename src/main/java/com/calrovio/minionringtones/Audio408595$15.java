package com.calrovio.minionringtones;

/**
 * Result callback for one item's stream info. Metadata is forwarded with the captured item. Errors
 * store the html only for codes -1 and -3; all other codes are ignored.
 */
final class Audio408595$15 implements StreamInfoTask.Callback
{

    final Audio408595 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        Audio408595.access$2700(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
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

    Audio408595$15(Audio408595 audio408595, AudioItem item)
    {
        this$0 = audio408595;
        val$item = item;
    }
}
