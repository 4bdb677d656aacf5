package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * Receives the result of loading an audio item.
 */
final class Audio460457LiveInfoListener implements LiveInfoTask.FetchListener {
    final Audio460457               owner;
    final AudioItem          item;

    Audio460457LiveInfoListener(Audio460457 audio460457, AudioItem audioItem) {
        this.owner = audio460457;
        this.item = audioItem;
    }

    @Override
    public final void onFetchComplete(StreamMetadata result) {
        // All handling of a successful load is left to the owner.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFetchError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response text. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = response;
        }
    }
}
