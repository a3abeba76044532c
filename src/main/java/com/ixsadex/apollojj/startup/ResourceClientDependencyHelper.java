package com.ixsadex.apollojj.startup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.ClientResourceFactory;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.startup.events.DependencyEvent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If a dependency is registered with this class's {@link #dependencyManager}
 * then when a client instance is available, we can safely notify the {@link #dependencyManager}
 * that the class for the client has become ready.
 * **/
@AutoBindSingleton
public class ResourceClientDependencyHelper {
    private static final Logger log = LoggerFactory.getLogger(ResourceClientDependencyHelper.class);
    protected final DependencyManager dependencyManager;
    private final ClientComponent clientComponent;
    ConcurrentMap<Class<?>, Boolean> services = Maps.newConcurrentMap();

    @Inject
    public ResourceClientDependencyHelper(DependencyManager dependencyManager, ClientComponent clientComponent) {
        this.dependencyManager = dependencyManager;
        this.clientComponent = clientComponent;
    }

    @PostConstruct
    public void init() {

        // Picks up dependencies that were registered before this helper received any
        // DependencyEvent.
        for(Collection<Class<?>> entry : dependencyManager.getDependencyMap().values()){
            for(Class<?> c : entry){
                checkAndAdd(c);
            }
        }
    }

    @Subscribe
    public void newDependency(DependencyEvent dependencyEvent){
        // Deduplicates classes shared by several callbacks before adding listeners.
        HashSet<Class<?>> classes = Sets.newHashSet();
        for ( DependencyManager.DependencyCallback dependencyCallback : dependencyEvent.getDependencies() ) {
            for ( Class<?> c : dependencyCallback.getDependencies() ) {
                classes.add(c);
            }
        }
        for ( Class<?> c : classes ) {
            checkAndAdd(c);
        }
        // An event posted before this helper subscribed reached only the manager, which may have
        // recorded it after init() looked; each later event looks again.
        init();
    }

    private void checkAndAdd(Class<?> c) {
        if(isAServiceInterface(c)){
            maybeAddListener(c);
        }
    }

    private void maybeAddListener(Class c) {
        // putIfAbsent ensures at most one listener per class, even when events arrive
        // concurrently.
        if(services.putIfAbsent(c, true) == null){
            // This is the first time we've seen this class, set the listener!
            clientComponent.onResourceAvailable(c, new ClientResourceFactory.ResourceAvailableCallback() {
                @Override
                public void available(Object resource) {
                    // isReady registers the resource under all of its types, including the service
                    // interface, which releases the entries waiting on it.
                    dependencyManager.isReady(resource);
                }
            });
        }
    }

    private boolean isAServiceInterface(Class<?> c) {
        return c.isInterface() && c.isAnnotationPresent(ServiceName.class);
    }
}
