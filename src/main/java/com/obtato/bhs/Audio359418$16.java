package com.obtato.bhs;

import com.obtato.bhs.MetadataLoadTask.DownloadListener;

final class Audio359418$16 implements DownloadListener {

    final Audio359418 this$0;
    final AudioItem val$item;

    Audio359418$16(final Audio359418 audio, final AudioItem val$item) {
        this.this$0 = audio;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataLoaded(final AudioResult audioResult) {
        // Passes the fetched result to the activity along with the item it was requested for.
        this.this$0.showTrackInfoDialog(this.val$item, audioResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Codes -3 and -1 both keep the returned text in lastBadHtml; any other code is ignored.
        switch (n) {
            case -3:
                this.this$0.lastBadHtml = s;
                break;
            case -1:
                this.this$0.lastBadHtml = s;
                break;
        }
    }
}
