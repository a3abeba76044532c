/*
 * Carries the object whose ready callback failed, together with the classes it depended on and
 * that callback. Only the object has a getter; the dependencies and the callback appear only in
 * toString.
 */
package com.ixsadex.apollojj.startup.events;

import com.ixsadex.apollojj.startup.ReadyCallback;

import java.util.List;

/**
 * Posted when a ready callback of an object throws, so the object did not finish initializing.
 */
public class InitializationFailedEvent {

    private final Object object;
    private final List<Class<?>> dependencies;
    private final ReadyCallback callback;

    /**
     * The list reference is stored as given, without a copy, so later changes by the caller show
     * up in toString.
     */
    public InitializationFailedEvent(final Object object, final List<Class<?>> dependencies, final ReadyCallback callback) {
        this.object = object;
        this.dependencies = dependencies;
        this.callback = callback;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "InitializationFailedEvent{" +
                "object=" + object +
                ", dependencies=" + dependencies +
                ", callback=" + callback +
                '}';
    }
}
