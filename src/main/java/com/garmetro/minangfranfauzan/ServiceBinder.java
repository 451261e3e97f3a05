package com.garmetro.minangfranfauzan;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, so that a bound client in this process can reach the
 * service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
