package com.mivorio.dev130378.app163255;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services hand to their clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
