package com.solbezo.childrensongs;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound service of this process back to the client that bound it.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Only works inside this process, where the client receives this object itself rather than a
     * proxy, and can call the service directly.
     */
    Service getService() {
        return service;
    }
}
