package com.obtato.bhs;

final class Audio359430$16 implements MetadataLoadTask.DownloadListener
{
    Audio359430$16(Audio359430 audio359430, AudioItem audioitem)
    {
        this$0 = audio359430;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onMetadataLoaded(AudioResult trackmetadata)
    {
        // Passes the downloaded metadata, along with the item it was requested for, back to the
        // outer activity.
        this$0.showTrackInfo(item, trackmetadata);
    }

    final Audio359430 this$0;
    final AudioItem item;
}
