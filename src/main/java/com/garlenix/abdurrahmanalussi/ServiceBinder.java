package com.garlenix.abdurrahmanalussi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference keeps the binder from holding a
 * destroyed service.
 */
public final class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
