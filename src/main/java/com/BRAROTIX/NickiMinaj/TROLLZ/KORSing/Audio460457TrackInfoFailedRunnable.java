/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved, leaving
 * the owner's track info fields and timeout untouched.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio460457TrackInfoFailedRunnable implements Runnable {

    final Audio460457               owner;

    Audio460457TrackInfoFailedRunnable(Audio460457 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
