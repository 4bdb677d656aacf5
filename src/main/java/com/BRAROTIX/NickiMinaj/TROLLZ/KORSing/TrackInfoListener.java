package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * Receives, on the main thread, the tag info an AssetInfoTask or RemoteInfoTask read. The info is
 * null when the file could not be read or holds no tag.
 */
interface TrackInfoListener {

    void onTrackInfoLoaded(TrackInfo info);
}
