package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * Receives the result of loading an audio item.
 */
final class Audio460457LiveInfoListener implements LiveInfoTask.FetchListener {
    final Audio460457               owner;
    final AudioItem          item;

    Audio460457LiveInfoListener(Audio460457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetchComplete(StreamMetadata result) {
        // All handling of a successful load is left to the owner.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFetchError(String uri, int errorCode) {
        // Only HTTP_ERROR and BAD_PAGE keep the uri. Other errors are ignored.
        if (errorCode == LiveInfoTask.HTTP_ERROR || errorCode == LiveInfoTask.BAD_PAGE) {
            owner.lastBadHtml = uri;
        }
    }
}
