package com.sytadex.warch;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of a local service: hands the bound Service itself back to the caller.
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
