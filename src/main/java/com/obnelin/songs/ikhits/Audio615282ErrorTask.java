/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.obnelin.songs.ikhits;

import android.widget.Toast;

final class Audio615282ErrorTask implements Runnable {
    final Audio615282 owner;
    Audio615282ErrorTask(Audio615282 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
