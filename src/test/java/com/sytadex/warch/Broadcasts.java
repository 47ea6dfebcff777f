package com.sytadex.warch;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the broadcasts a component sends while the main looper is run, for services that
 * answer from their own threads.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<Intent>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * Runs the main looper until a broadcast of this action (any action when null) has come, or
	 * 10 seconds pass.
	 */
	Intent await(String action) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (action == null || action.equals(intent.getAction())) {
					return intent;
				}
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("No " + action + " broadcast; got " + received);
	}
}
