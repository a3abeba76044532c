package com.ixsadex.apollojj.startup;

import com.google.inject.ImplementedBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The interface for keeping track of class dependencies
 */
@ImplementedBy(EventBusDependencyManager.class)
public interface DependencyManager {
    /**
     * Register a dependent object (any arbitrary object) and dependencies for that object
     * **/
    void registerDependencies(Object dependentObject, Collection<DependencyCallback> depEntries);
    
    /**
     * Register an object as ready for dependency
     */
    public void isReady(Object readyObject);

    /**
     * Maps each dependent class to the dependency classes its registered callbacks wait on.
     */
    public Map<Class<?>, Collection<Class<?>>> getDependencyMap();

    /**
     * True when no dependent is still waiting on anything.
     */
    boolean dependenciesSatisfied();

    /**
     * One group of dependency classes plus the callback to run once all of them are ready. The
     * callback receives the ready objects in the same order as this list.
     */
    public static class DependencyCallback {
        List<Class<?>> dependencies;
        ReadyCallback callback;

        public DependencyCallback(List<Class<?>> dependencies, ReadyCallback callback) {
            this.dependencies = dependencies;
            this.callback = callback;
        }
        public List<Class<?>> getDependencies() {
            return dependencies;
        }
        public ReadyCallback getCallback() {
            return callback;
        }

        @Override
        public String toString() {
            return "DependencyEntry{" +
                    "dependencies=" + dependencies +
                    '}';
        }
    }
}
