package com.ixsadex.apollojj.startup;

import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;
import com.ixsadex.apollojj.startup.events.DependencyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the @WhenReady methods of an object and posts them as one DependencyEvent: each method
 * becomes a callback that waits for the classes of its parameters and is invoked with the ready
 * objects of those classes. Objects without @WhenReady methods are left alone, so they become
 * ready only when something reports them ready.
 */
public class AnnotatedDependencyFinder {

    private final EventBus eventBus;

    public AnnotatedDependencyFinder(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void register(final Object object) {
        List<DependencyManager.DependencyCallback> callbacks = new ArrayList<>();
        for (final Method method : findWhenReadyMethods(object.getClass())) {
            List<Class<?>> dependencies = Arrays.<Class<?>>asList(method.getParameterTypes());
            callbacks.add(new DependencyManager.DependencyCallback(dependencies, new MethodCallback(object, method)));
        }

        // One event for all methods, so the object counts as ready only after every one has run.
        if (!callbacks.isEmpty()) {
            eventBus.post(new DependencyEvent(object, callbacks));
        }
    }

    /**
     * The class's and its superclasses' @WhenReady methods. A method overridden in a subclass is
     * taken once, from the most derived class that annotates it.
     */
    private static List<Method> findWhenReadyMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(WhenReady.class) || method.isSynthetic()) {
                    continue;
                }
                if (seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    /**
     * Invokes the method with the ready objects. A failure is rethrown, and the dependency manager
     * then posts an InitializationFailedEvent for the object.
     */
    private static class MethodCallback implements ReadyCallback {
        private final Object object;
        private final Method method;

        private MethodCallback(Object object, Method method) {
            this.object = object;
            this.method = method;
        }

        @Override
        public void onReady(List<Object> values) {
            try {
                method.invoke(object, values.toArray());
            } catch (InvocationTargetException e) {
                throw Throwables.propagate(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return method.getDeclaringClass().getSimpleName() + "." + method.getName();
        }
    }
}
