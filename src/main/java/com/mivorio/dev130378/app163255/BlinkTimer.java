package com.mivorio.dev130378.app163255;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread twice a second from start() until stop(). Starting a running
 * timer changes nothing.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
