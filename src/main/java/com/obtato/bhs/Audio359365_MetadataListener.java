package com.obtato.bhs;

/**
 * Receives the outcome of a metadata download for one captured AudioItem and reports it back to
 * the enclosing Audio359365.
 */
final class Audio359365_MetadataListener implements MetadataLoadTask.DownloadListener {
    final Audio359365 activity;
    final AudioItem item;

    Audio359365_MetadataListener(Audio359365 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioResult metadata) {
        // The item captured at construction goes with the result, so the answer stays tied to the
        // request that started this download.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml; every other code is
        // ignored.
        if ((errorCode != -3) && (errorCode != -1))
            return;
        activity.lastBadHtml = url;
    }
}
