package com.obtato.bhs;

/**
 * Receives the outcome of a metadata download for one captured AudioItem and reports it back to
 * the enclosing Audio359365.
 */
final class Audio359365$16 implements MetadataLoadTask.DownloadListener {
    final Audio359365 this$0;
    final AudioItem val$a;

    Audio359365$16(Audio359365 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onMetadataLoaded(AudioResult metadata) {
        this.this$0.showTrackInfo(this.val$a, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the failing HTML in lastBadHtml; every other code is
        // ignored.
        if ((errorCode != -3) && (errorCode != -1))
            return;
        this.this$0.lastBadHtml = html;
    }
}
