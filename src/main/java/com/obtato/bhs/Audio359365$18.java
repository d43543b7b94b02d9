package com.obtato.bhs;

/**
 * Opens dialog 2 with only the item's own title and description, with every looked-up field left
 * blank.
 */
final class Audio359365$18 implements Runnable {
    final Audio359365 this$0;
    final AudioItem val$a;

    Audio359365$18(Audio359365 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
