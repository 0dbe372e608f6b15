package com.obnelin.songs.ikhits;

import android.os.Handler;

/**
 * Runs an action every interval while running; the owner starts it by posting tick.
 */
final class BlinkHelper {
	boolean running;
	final Handler handler = new Handler();
	final int interval = 500;
	final Runnable tick;

	BlinkHelper(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
