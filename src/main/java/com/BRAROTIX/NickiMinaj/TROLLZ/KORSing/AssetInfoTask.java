package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads an asset track's artist, album and year from the ID3v1 tag at the end of its MP3 file. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // Closing the stream closes the descriptor. Only the tag at the end is read.
            InputStream in = files[0].createInputStream();
            in.skip(files[0].getLength() - 128);
            return TrackInfo.fromTag(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
