/*
 * Passes the item and its loaded metadata to activity.showTrackInfoDialog. On a load error, it
 * stores the failing URL in lastBadHtml for codes -3 and -1 only. The listener keeps no state of
 * its own beyond the activity and item it was built with.
 */
package com.obtato.bhs;

import com.obtato.bhs.MetadataLoadTask.DownloadListener;

final class Audio359418_MetadataListener implements DownloadListener {

    final Audio359418 activity;
    final AudioItem item;

    Audio359418_MetadataListener(final Audio359418 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final AudioResult metadata) {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Codes -3 and -1 both keep the stream URL in lastBadHtml; any other code is ignored.
        switch (errorCode) {
            // Both cases make the same assignment, so they could share one branch with no change
            // in behaviour.
            case -3:
                activity.lastBadHtml = url;
                break;
            case -1:
                activity.lastBadHtml = url;
                break;
        }
    }
}
