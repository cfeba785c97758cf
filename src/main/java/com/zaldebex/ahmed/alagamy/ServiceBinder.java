package com.zaldebex.ahmed.alagamy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a reference to the service itself (the service runs in the client's
 * process). The reference is weak, so a client that keeps the binder does not keep the service.
 */
public class ServiceBinder<S> extends Binder
{
	final WeakReference<S> serviceReference;

	ServiceBinder(final S service)
	{
		serviceReference = new WeakReference<>(service);
	}
} // class ServiceBinder
