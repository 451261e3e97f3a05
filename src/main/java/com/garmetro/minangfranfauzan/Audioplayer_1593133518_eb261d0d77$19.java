package com.garmetro.minangfranfauzan;

import android.widget.Toast;

final class Audioplayer_1593133518_eb261d0d77$19 implements Runnable {
    final Audioplayer_1593133518_eb261d0d77 activity;

    Audioplayer_1593133518_eb261d0d77$19(Audioplayer_1593133518_eb261d0d77 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity,R.string.unable_to_get_track_info,1).show();
    }
}
