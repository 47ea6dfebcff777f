package com.sytadex.warch;

import android.os.Handler;

/**
 * Calls its listener every second on the main thread between resume and pause.
 */
class ProgressUpdater {
	private final Handler handler = new Handler();
	private final ProgressListener listener;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			listener.onProgress();
			handler.postDelayed(this, 1000);
		}
	};

	ProgressUpdater(ProgressListener listener) {
		this.listener = listener;
	}

	void resume() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void pause() {
		handler.removeCallbacks(tick);
	}
}
