package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.widget.Toast;

final class Audio460434$19 implements Runnable {

    final Audio460434 this$0;

    Audio460434$19( Audio460434 activity ) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other track info
        // callbacks.
        Toast.makeText( this.this$0,
            R.string.unable_to_get_track_info, 1 ).show();
    }
}
