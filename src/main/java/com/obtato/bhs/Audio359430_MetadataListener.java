package com.obtato.bhs;

/**
 * Receives the result of one metadata download for the captured item. A failure only touches
 * lastBadHtml and is not passed to the activity.
 */
final class Audio359430_MetadataListener implements MetadataLoadTask.DownloadListener
{
    Audio359430_MetadataListener(Audio359430 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = url;
    }

    @Override
    public final void onMetadataLoaded(AudioResult metadata)
    {
        // Passes the downloaded metadata, along with the item it was requested for, back to the
        // outer activity.
        activity.showTrackInfo(item, metadata);
    }

    final Audio359430 activity;
    final AudioItem item;
}
