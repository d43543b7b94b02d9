package com.obtato.bhs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track in the background, from the audio cache's copy when it has
 * one, else from the URL, and hands them to the listener.
 */
public class CacheInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public CacheInfoTask(TrackInfoListener l) {
        listener = l;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            if (map != null && map.isCached(url)) {
                retriever.setDataSource(map.getPath(url));
            } else {
                // Remote source opened with no extra request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            // Any runtime failure while reading tags yields null, which the listener still
            // receives.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, including failures.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
