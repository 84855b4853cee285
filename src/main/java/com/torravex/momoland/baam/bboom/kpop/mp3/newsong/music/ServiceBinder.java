package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service. The service is held weakly so that a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
