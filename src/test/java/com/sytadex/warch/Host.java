package com.sytadex.warch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric: binds the screens to the app's services,
 * delivers the intents they start (one instance of each service, kept), and runs the main
 * looper while background work finishes.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running =
			new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final Intent[] bindings = {
		new Intent("com.sytadex.warch.audio.action.START").setClass(app, AudioService.class),
		new Intent(app, AudioCacheService.class)
	};
	private int startId;

	Host() {
		for (Intent intent : bindings) {
			bind(intent);
		}
	}

	private void bind(Intent intent) {
		Service service = service(intent.getComponent().getClassName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(String className) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
			ServiceController<? extends Service> controller = running.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type).create();
				running.put(type, controller);
			}
			return (S) controller.get();
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers the started intents and runs the main looper once. */
	void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bindings among the started services.
			if (intent.filterEquals(bindings[0]) || intent.filterEquals(bindings[1])) {
				continue;
			}
			Service service = service(intent.getComponent().getClassName());
			service.onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Steps until the condition holds, failing after 10 seconds. */
	void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + condition);
			}
			Thread.sleep(10);
		}
	}
}
