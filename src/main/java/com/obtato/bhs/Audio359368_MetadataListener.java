/*
 * Passes the item and its loaded metadata to activity.showTrackInfo. On a failed load, only codes
 * -3 and -1 store the URL in lastBadHtml, and any other code changes nothing.
 */
package com.obtato.bhs;

final class Audio359368_MetadataListener implements MetadataLoadTask.DownloadListener
{
    final Audio359368 activity;
    final AudioItem item;

    Audio359368_MetadataListener(Audio359368 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioResult metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // For these errors, keep the stream URL whose status page failed
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = url;
        }
    }
}
