package com.mivorio.dev844351.app978841;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; the bound client reads the service from
 * serviceReference.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // A weak reference, so the binder does not keep the service alive; get() can return null
        // once the service is gone.
        serviceReference = new WeakReference<T>(service);
    }
}
