package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote track's artist, album and year from the ID3v1 tag at the end of the file at its
 * address.
 */
class RemoteInfoTask extends InfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = connect(new URL(uris[0]));
            try {
                // Asks for the last 128 bytes; a server that ignores ranges sends the whole file,
                // which ends in the same tag.
                connection.setRequestProperty("Range", "bytes=-128");
                return TrackInfo.fromTag(readAll(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
