package com.sytadex.warch;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself (services of this app run in the client's process).
 */
public class ServiceBinder<S extends Service> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
