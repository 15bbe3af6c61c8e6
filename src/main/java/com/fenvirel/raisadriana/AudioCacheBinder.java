/*
 * Lets a client in the same process reach the bound service object directly through getService,
 * with T as the type it sees.
 */
package com.fenvirel.raisadriana;

import android.os.Binder;

/**
 * Returned by onBind; hands the bound client the service it holds.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
