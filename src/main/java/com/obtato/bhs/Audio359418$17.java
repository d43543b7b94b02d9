package com.obtato.bhs;

final class Audio359418$17 implements TrackInfoListener {

    final Audio359418 this$0;
    final AudioItem val$item;

    Audio359418$17(final Audio359418 audio, final AudioItem val$item) {
        this.this$0 = audio;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the handlers dropped first, so the timeout path cannot also fire
        // once this result arrives.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Without track info the fields are set to empty strings, so the dialog never shows
            // values from the previous track.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        // Dialog 2 is shown only after prepareTrackInfoDialog has filled in the fields set above.
        this.this$0.showDialog(2);
    }
}
