package com.obtato.bhs;

final class Audio359364$17
        implements TrackInfoListener {
    final Audio359364 this$0;
    final AudioItem val$a;

    Audio359364$17(Audio359364 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    /**
     * Fills the track-info fields from the lookup and opens dialog 2. A null trackInfo leaves
     * artist, album and year as empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
