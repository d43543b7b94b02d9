/*
 * Runs a track-tag lookup for one packaged asset. doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and turns what it reads into a TrackInfo through TrackInfo.read, or
 * into null if that fails. It releases the retriever and closes the descriptor whether or not the
 * read worked. onPostExecute passes the result, null included, to the listener given at
 * construction.
 */
package com.obtato.bhs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset in the background and hands them to the listener.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener l) {
        listener = l;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An AssetFileDescriptor points into the package file that holds many assets, so the
            // start offset and length are needed to limit the read to this one asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A runtime failure here, such as data the retriever cannot parse, becomes a null
            // result instead of an exception.
            return null;
        } finally {
            // The finally block runs on success and on failure alike. The task owns the descriptor
            // from execute onward, so the caller must not close it.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                fd.close();
            } catch (IOException e) {
                // already unusable
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
