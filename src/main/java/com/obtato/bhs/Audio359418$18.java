package com.obtato.bhs;

final class Audio359418$18 implements Runnable {

    final Audio359418 this$0;
    final AudioItem val$item;

    Audio359418$18(final Audio359418 audio, final AudioItem val$item) {
        this.this$0 = audio;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Fallback path: shows the dialog with the item's own title and description and clears the
        // other fields to empty.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
