package com.ixsadex.apollojj.startup;

import com.google.inject.ImplementedBy;

/**
 * ReadyNotifier is responsible for broadcasting to the system when a given object has become ready
 */
@ImplementedBy(EventBusReadyNotifier.class)
public interface ReadyNotifier {
    /**
     * Broadcast that a given Object is now ready
     * @param o the object that has become ready
     */
    public void ready(Object o);
}
