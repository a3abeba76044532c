/*
 * Tracks which classes each registered object waits on, runs that object's callbacks once
 * instances of all those classes are ready, and then marks the object itself ready so objects
 * waiting further down a chain fire in turn. Registrations and ready notices arrive as direct
 * calls or as DependencyEvent and ReadyEvent posts, and both paths share one reentrant lock, the
 * dependencies and dependents multimaps, and a map from each supertype of a ready object to that
 * object. A scheduled watcher logs what is still waiting every two minutes after a 30 second
 * delay, and once nothing is pending posts DependencyResolutionCompleteEvent and stops.
 */
package com.ixsadex.apollojj.startup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.apollojj.startup.events.DependencyEvent;
import com.ixsadex.apollojj.startup.events.DependencyResolutionCompleteEvent;
import com.ixsadex.apollojj.startup.events.InitializationFailedEvent;
import com.ixsadex.apollojj.startup.events.ReadyEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All dependency management happens within the {@link EventBusDependencyManager}.
 * All notifications about dependencies are broadcast on EventBus.
 *
 */
public class EventBusDependencyManager implements DependencyManager, Closeable {
    private static final Logger log = LoggerFactory.getLogger(EventBusDependencyManager.class);

    /** To avoid synchronization issues, this lock is used to implement a single global
     * lock that will not overlap with any other synchronization. Only one operation
     * can be performed at a time for the dependency manager.
     */
    final Lock dependencyLock = new ReentrantLock();
    /** This information is bookkeeping to track which objects need to know that an object has become ready */
    final SetMultimap<Class<?>, DependencyEntry> dependencies = HashMultimap.create();
    /** This information is bookkeeping to track which objects have become ready so that the dependencies can be updated */
    final SetMultimap<Class<?>, Class<?>> dependents = HashMultimap.create();
    /** A list of objects that are ready for dependency resolution */
    final ConcurrentMap<Class<?>, Object> readyObjects = Maps.newConcurrentMap();

    /** Periodic task that reports unmet dependencies until startup is complete */
    final ScheduledFuture watcherThread;

    /**
     * Caches, per concrete class, the set of all its raw supertypes including the class itself,
     * its interfaces and Object, so readiness is recorded under every type a dependent might ask
     * for; weak keys compare classes by identity and let entries for unreachable classes be
     * collected.
     */
    private final static LoadingCache<Class<?>, Set<Class<?>>> flattenHierarchyCache =
            CacheBuilder.newBuilder().weakKeys().build(new CacheLoader<Class<?>, Set<Class<?>>>() {
                @Override
                public Set<Class<?>> load(Class<?> concreteClass) {
                    return new HashSet<Class<?>>(TypeToken.of(concreteClass).getTypes().rawTypes());
                }
            });

    /**
     * A single thread serves the only scheduled task, the watcher; close() stops both.
     */
    final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    private final EventBus eventBus;

    /**
     * Create a new EventBusDependencyManager 
     */
    public EventBusDependencyManager(EventBus eventBus) {
        // The bus is kept for posting failure and completion events; this constructor does not
        // subscribe the manager, so the two handlers below run only if it is registered with the
        // bus elsewhere.
        this.eventBus = eventBus;
        DependencyWatcher watcher = new DependencyWatcher();
        // First check after 30 seconds, then every 120 seconds until the watcher cancels itself or
        // close() is called.
        watcherThread =
                executorService.scheduleAtFixedRate(watcher, 30, 120, TimeUnit.SECONDS);

        // Marks the manager ready under all of its supertypes, so an object listing
        // DependencyManager or this class as a dependency is satisfied at once.
        isReady(this);
    }

    /**
     * Handle dependency events from the EventBus
     * @param event DependencyEvent
     */
    @Subscribe
    public void handleDependencyEvent(DependencyEvent event) {
        // Same lock and logic as a direct call, run on whichever thread the bus delivers the event
        // on.
        registerDependencies(event.getDependentObject(), event.getDependencies());
    }

    /**
     * Handle a ReadyEvent from the EventBus
     * @param event ReadyEvent
     */
    @Subscribe
    public void handleIsReadyEvent(ReadyEvent event) {
        isReady(event.getReadyObject());
    }

    /**
     * Register a dependent object (any arbitrary object) and dependencies for that object
     * */
    @Override
    public void registerDependencies(Object dependentObject, Collection<DependencyCallback> depEntries) {
        // The lock is reentrant, which matters because notifyObject callbacks and the isReady call
        // below run while it is held here and may take it again on the same thread.
        dependencyLock.lock();
        try {
            boolean allSatisfied = true;
            for (DependencyCallback d : depEntries) {
                // Each callback is judged alone: one whose classes are all ready runs immediately,
                // even while other callbacks of the same object still wait and are stored.
                if (dependenciesSatisfied(d.dependencies)) {
                    // These dependencies are already ready, so invoke the callback right away
                    notifyObject(dependentObject, d.dependencies, d.callback);
                } else {
                    allSatisfied = false;
                    // Pending entries are keyed by the object's runtime class, so two objects of
                    // the same class share one key and their entries are counted together.
                    Class<?> dependent = dependentObject.getClass();
                    dependencies.put(dependent, new DependencyEntry(dependent, dependentObject, d.dependencies, d.callback));

                    // Reverse index from each awaited class to the waiting class, letting isReady
                    // find whom to recheck without scanning every entry.
                    for (Class dep : d.dependencies) {
                        dependents.put(dep, dependent);
                    }
                }
            }

            // An empty collection leaves this true, so the object is marked ready at once;
            // notifyObject catches callback failures, so a callback that threw also leaves this
            // true.
            if (allSatisfied) {
                // Great, all our dependencies are already met, let's call isReady
                isReady(dependentObject);
            }
        } finally {
            dependencyLock.unlock();
        }
    }

    /**
     * Counts entries still registered under the class and each of its supertypes; isReady compares
     * this with the entries it has just satisfied to decide that nothing more is pending.
     */
    private int unsatisfiedCallbacks(Class<?> dependent) {
        int count = 0;
        Set<Class<?>> classes = flattenHierarchy(dependent);
        for (Class<?> c : classes) {
            count += dependencies.get(c).size();
        }
        return count;
    }


    /**
     * Register an object as ready for dependency
     */
    @Override
    public void isReady(Object readyObject) {
        // Readiness is recorded in the concurrent map before the lock is taken, under every
        // supertype; a later ready object sharing a supertype replaces the earlier one under that
        // key.
        Set<Class<?>> classes = flattenHierarchy(readyObject.getClass());
        log.debug("Object of types " + classes + " is ready");
        for (Class<?> c : classes) {
            readyObjects.put(c, readyObject);
        }
        Set<Class<?>> alldependants = new HashSet<>();

        dependencyLock.lock();
        try {
            for (Class<?> aClass : classes) {
                alldependants.addAll(dependents.get(aClass));
            }
            for (Class d : alldependants) {
                // Every pending entry of d is rechecked, not only those naming the newly ready
                // class, since d may hold several entries with different needs.
                Set<DependencyEntry> deps = dependencies.get(d);
                Set<DependencyEntry> toRemove = new HashSet<>();
                for (DependencyEntry dep : deps) {
                    if (dependenciesSatisfied(dep.dependencies)) {
                        log.debug("Class " + d + " now has its dependencies met. Notifying.");
                        // The callback runs on this thread with the lock held, so another thread
                        // calling into the manager waits until it returns.
                        notifyObject(dep.object, dep.dependencies, dep.callback);
                        toRemove.add(dep);
                        // Drops this entry's reverse links so later ready objects of these classes
                        // no longer lead back to d for it.
                        for (Class<?> aClass : dep.dependencies) {
                            dependents.remove(aClass, d);
                        }

                        // entries in toRemove are still registered, so they count as the remaining callbacks
                        if (unsatisfiedCallbacks(dep.clazz) == toRemove.size()) {
                            log.trace("All dependencies for " + dep.clazz + " are met. ");
                            // all dependencies met, emit ready
                            isReady(dep.object);
                        }
                    } else {
                        log.trace("Object " + readyObject.getClass() + " is ready, but " + d + " still isn't ready (it needs " + deps + ")");
                    }
                }
                // Now that we've removed all the dependencies.
                for (DependencyEntry dep : toRemove) {
                    // Removal waits until the loop ends because deps is a live view of the
                    // multimap, and removing through the multimap while iterating that view would
                    // break the iteration.
                    dependencies.remove(d, dep);
                }
            }
        } finally {
            dependencyLock.unlock();
        }
    }

    @Override
    public boolean dependenciesSatisfied() {
        // True only when no entry is pending; a callback that ran and threw is no longer pending,
        // so it does not keep this false.
        return getDependencyMap().isEmpty();
    }

    @Override
    public Map<Class<?>, Collection<Class<?>>> getDependencyMap() {
        // A list multimap keeps duplicates, so a class waiting on the same dependency through two
        // entries lists it twice.
        Multimap<Class<?>, Class<?>> map = ArrayListMultimap.create();
        // Copied under the lock, as the event bus's threads record and remove entries meanwhile.
        dependencyLock.lock();
        try {
            for (Map.Entry<Class<?>, DependencyEntry> entry : dependencies.entries()) {
                map.putAll(entry.getKey(), entry.getValue().dependencies);
            }
        } finally {
            dependencyLock.unlock();
        }
        // The map is built from a copy taken under the lock, so later registrations do not show in
        // it.
        return map.asMap();
    }

    private void notifyObject(Object obj, List<Class<?>> deps, ReadyCallback callback) {
        // Arguments follow the order of deps, matching ReadyCallback's in-order contract; each is
        // the latest object recorded for that class.
        List<Object> args = new ArrayList<>(deps.size());
        for (Class dep : deps) {
            args.add(readyObjects.get(dep));
        }
        try {
            callback.onReady(args);
        } catch (Throwable t) {
            log.error("Error while executing " + callback.toString() + ". If there are dependent services, they will not start!  ", t);
            // The failure is logged and posted rather than rethrown, so the current registration
            // or ready pass carries on with its other entries.
            eventBus.post(new InitializationFailedEvent(obj, deps, callback));
        }
    }

    private boolean dependenciesSatisfied(Collection<Class<?>> deps) {
        // An empty list counts as satisfied.
        for (Class dep : deps) if (!readyObjects.containsKey(dep)) return false;

        return true;

    }

    @VisibleForTesting
    Set<Class<?>> flattenHierarchy(Class<?> concreteClass) {
        try {
            // getUnchecked wraps loader exceptions; rethrowing the cause surfaces the original
            // error to the caller.
            return flattenHierarchyCache.getUnchecked(concreteClass);
        } catch (UncheckedExecutionException e) {
            throw Throwables.propagate(e.getCause());
        }
    }

    @Override
    public void close() throws IOException {
        // cancel(true) interrupts a watcher run in progress, and shutdownNow then stops the pool's
        // thread.
        watcherThread.cancel(true);
        executorService.shutdownNow();
    }

    /**
     * One pending callback: the runtime class it is keyed by, the object that registered it, the
     * classes it awaits in argument order, and the callback to run.
     */
    private static class DependencyEntry {
        Class<?> clazz;
        Object object;
        List<Class<?>> dependencies;
        ReadyCallback callback;

        private DependencyEntry(Class<?> clazz, Object object, List<Class<?>> dependencies, ReadyCallback callback) {
            this.clazz = clazz;
            this.object = object;
            this.dependencies = dependencies;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "DependencyEntry{" +
                    "clazz=" + clazz +
                    ", dependencies=" + dependencies +
                    '}';
        }
    }

    /**
     * Follows unmet links down to classes that are not themselves waiting on anything. Example: A
     * waits on B, B waits on C, and C has no unmet entry, so A yields {C}. The traversed set stops
     * cycles: if A waits on B and B on A, A yields an empty set.
     */
    @VisibleForTesting
    protected Set<Class<?>> getUltimateDependency(Class<?> clazz, SetMultimap<Class<?>, Class<?>> unmet){
        return getUltimateDependency(clazz, unmet, new HashSet<Class<?>>());
    }
    private Set<Class<?>> getUltimateDependency(Class<?> clazz, SetMultimap<Class<?>, Class<?>> unmet, Set<Class<?>> traversed){
        if(unmet.containsKey(clazz)){
            traversed.add(clazz);
            Set<Class<?>> unmetDeps = new HashSet<>();
            for (Class<?> dependency : unmet.get(clazz)) {
                if(!traversed.contains(dependency))
                    unmetDeps.addAll(getUltimateDependency(dependency, unmet, traversed));
            }
            return unmetDeps;
        } else {
            return Collections.singleton(clazz);
        }
    }

    /**
     * Collects, across all entries under clz, only the awaited classes that are not yet in
     * readyObjects.
     */
    private Set<Class<?>> getUnmetDependencies(Class<?> clz){
        Set<DependencyEntry> deps = dependencies.get(clz);
        Set<Class<?>> unmet = new HashSet<>(deps.size());
        for (DependencyEntry dep : deps) {
            for (Class<?> dependency : dep.dependencies) {
                if (!readyObjects.containsKey(dependency))
                    unmet.add(dependency);
            }
        }
        return unmet;
    }

    private class DependencyWatcher implements Runnable {

        @Override
        public void run() {
            try {
                // With nothing pending, completion is posted and the watcher cancels its own
                // schedule, so later runs do not post it again.
                if (dependencies.isEmpty()) {
                    log.info("All dependencies satisfied. Server startup complete.");
                    eventBus.post(new DependencyResolutionCompleteEvent());
                    watcherThread.cancel(false);
                } else {
                    SetMultimap<Class<?>, Class<?>> ultimateDependencies = HashMultimap.create();
                    SetMultimap<Class<?>, Class<?>> unmet = HashMultimap.create();
                    Set<Class<?>> deadOrExecuting = new HashSet<>();
                    buildUnmetDependencyMaps(unmet, deadOrExecuting);

                    // Each waiting class is mapped to the bottom-level classes blocking it, so the
                    // log names root causes instead of every intermediate link.
                    for(Class<?> d : unmet.keySet()) {
                        ultimateDependencies.putAll(d, getUltimateDependency(d, unmet));
                    }
                    SetMultimap<Class<?>, Class<?>> ultimateDependents = HashMultimap.create();
                    // Inverting gives, per blocking class, the set of classes waiting on it, which
                    // is what each log line reports.
                    Multimaps.invertFrom(ultimateDependencies, ultimateDependents);
                    log.info("We are waiting for the following classes to become ready: ");
                    for (Class<?> key : ultimateDependents.keySet()) {
                        Set<Class<?>> values = ultimateDependents.get(key);
                        log.info("  - " + key.getSimpleName() + " (" + values.size() + ((values.size() == 1) ? " class" : " classes") +" waiting: " + truncatedValues(values) + ")");
                    }
                    if(!deadOrExecuting.isEmpty()) {
                        log.info("The following classes are either currently initializing, have failed initialization: ");
                        for (Class<?> c : deadOrExecuting) {
                            log.info(" - " + c.getSimpleName());
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error while checking for unmet dependencies", e);
            }
        }

        private String truncatedValues(Set<Class<?>> values) {
            // Example: five waiting classes print the first three simple names followed by "and 2
            // more".
            final int limitSize = 3;
            String str = Joiner.on(", ").join(Iterables.transform(Iterables.limit(values, limitSize), new Function<Class<?>, String>() {
                @Nullable
                @Override
                public String apply(@Nullable Class<?> input) {
                    if (input == null) return "null";
                    return input.getSimpleName();
                }
            }));
            if (values.size() > limitSize) {
                return str + " and " + (values.size() - limitSize) + " more";
            }
            return str;
        }
    }

    /**
     * Fills a map of the unmet dependencies of each registered class, and collects the registered
     * classes whose dependencies are all ready.
     * @param unmet - Unmet dependencies goes here
     * @param deadOrExecuting - Classes that are still initializing or experienced failures are tracked here
     */
    @VisibleForTesting
    protected void buildUnmetDependencyMaps(SetMultimap<Class<?>, Class<?>> unmet, Set<Class<?>> deadOrExecuting) {
        // A registered class with no unmet dependency has every awaited class ready yet still
        // holds an entry, so it is reported as initializing or failed.
        for (Class<?> d : dependencies.keySet()) {
            Set<Class<?>> unmetDependencies = getUnmetDependencies(d);
            if (unmetDependencies.isEmpty()) {
                deadOrExecuting.add(d);
            } else {
                unmet.putAll(d, unmetDependencies);
            }
        }
    }
}
