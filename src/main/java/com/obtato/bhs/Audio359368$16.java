package com.obtato.bhs;

/**
 * Listener for a single item load. It passes a successful result to the activity for the item it
 * was created with.
 */
final class Audio359368$16 implements MetadataLoadTask.DownloadListener
{
    final Audio359368 this$0;
    final AudioItem val$item;

    Audio359368$16(Audio359368 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioResult loadedItem)
    {
        this$0.showTrackInfo(val$item, loadedItem);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // For these errors, keep the HTML that came back from the failed load
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
        }
    }
}
