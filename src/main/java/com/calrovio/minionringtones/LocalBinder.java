/*
 * A client in the same process casts the binder and calls serviceRef.get(), which returns null
 * once the service has been collected.
 */
package com.calrovio.minionringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, in the same process. */
public class LocalBinder<T> extends Binder
{
    /** Weak, so a client that keeps the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
