package com.ixsadex.apollojj.startup.events;

import com.ixsadex.apollojj.startup.DependencyManager;

import java.util.Collection;

/**
 * Announces an object together with the dependency groups it waits for; each group carries the
 * callback to run once all of its classes are ready.
 */
public class DependencyEvent {

    private final Object dependentObject;
    private final Collection<DependencyManager.DependencyCallback> dependencies;

    public DependencyEvent(final Object dependentObject,
                           final Collection<DependencyManager.DependencyCallback> dependencies) {
        this.dependentObject = dependentObject;
        this.dependencies = dependencies;
    }

    public Object getDependentObject() {
        return dependentObject;
    }

    public Collection<DependencyManager.DependencyCallback> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return "DependencyEvent{" +
                "dependentObject=" + dependentObject +
                ", dependencies=" + dependencies +
                '}';
    }
}
