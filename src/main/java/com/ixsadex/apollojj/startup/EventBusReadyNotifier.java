/*
 * Broadcasts readiness by posting a ReadyEvent carrying the object on the injected EventBus; a
 * subscribed EventBusDependencyManager then records it through its ReadyEvent handler.
 */
package com.ixsadex.apollojj.startup;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.ixsadex.apollojj.startup.events.ReadyEvent;

import javax.inject.Singleton;

/**
 * A ReadyNotifier based on EventBus
 */
@Singleton
public class EventBusReadyNotifier implements ReadyNotifier {
    public final EventBus eventBus;

    @Inject
    public EventBusReadyNotifier(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void ready(Object o) {

        eventBus.post(new ReadyEvent(o));
    }

}
