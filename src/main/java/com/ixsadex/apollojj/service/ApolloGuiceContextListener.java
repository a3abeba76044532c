/*
 * Boots a Governator/Guice application inside a servlet container. contextInitialized installs the
 * Archaius configuration into ConfigurationManager and starts a watcher thread. It then lets the
 * Guice servlet listener obtain the injector through getInjector, which builds it once from a
 * classpath scanner, the metrics and Jersey modules and a bootstrap module, and finally starts the
 * lifecycle manager. The bootstrap module binds the configuration provider and an async event bus,
 * and every object Guice injects is registered on that bus and with the dependency finder. The
 * watcher polls for a started lifecycle; on timeout it closes everything and interrupts the
 * starting thread, while contextDestroyed closes the lifecycle manager and every registered
 * Closeable.
 */
package com.ixsadex.apollojj.service;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.io.Closeables;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.GuiceServletContextListener;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollojj.common.CloseableRegistry;
import com.ixsadex.apollojj.config.ApolloConfigurationFactory;
import com.ixsadex.apollojj.service.metrics.CodaHaleMetricsModule;
import com.ixsadex.apollojj.startup.AnnotatedDependencyFinder;
import com.ixsadex.apollojj.startup.DependencyManager;
import com.ixsadex.apollojj.startup.EventBusDependencyManager;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApolloGuiceContextListener extends GuiceServletContextListener {

    /**
     * Configuration key for the watcher timeout, read as seconds; 180 is used when it is absent.
     */
    public static final String STARTUP_TIMEOUT_KEY = "com.apollo.startup.timeout";

    private static final Logger log = LoggerFactory.getLogger(ApolloGuiceContextListener.class);

    /**
     * Configuration key for a list of extra packages that allBasePackages appends to the scanner's
     * packages.
     */
    public static final String BASE_PACKAGES_KEY = "com.ixsadex.base.packages";

    /**
     * Fixed scanner packages; allBasePackages copies this set, so configured extras never change
     * it.
     */
    private Set<String> allBasePackages = Sets.newHashSet("com.ixsadex");

    // Volatile: the startup watcher thread reads both while the servlet thread sets them.
    protected volatile Injector injector;
    protected volatile LifecycleManager lifecycleManager;
    /**
     * Created lazily by getConfiguration; installConfiguration also installs it as the global
     * Archaius configuration when none is installed yet.
     */
    protected ConcurrentCompositeConfiguration config;

    /**
     * Installs the configuration before building, so the scanner and modules read the same
     * configuration object that Archaius holds globally.
     */
    protected Injector init() {
        installConfiguration();
        return getInjector();
    }

    /**
     * Synchronized and cached: the first call builds the injector and later calls return the same
     * one.
     */
    protected synchronized Injector getInjector() {
        if (null != injector) {
            return injector;
        }

        LifecycleInjector li = LifecycleInjector.builder()
                .usingClasspathScanner(getClasspathScanner())
                .withModules(getModules())
                .withBootstrapModule(getBootstrapModule())
                .build();

        // lifecycleManager is assigned before createInjector, so if injector creation throws, the
        // watcher reports "has not started" rather than a null manager.
        lifecycleManager = li.getLifecycleManager();
        injector = li.createInjector();
        return injector;
    }

    /**
     * Safely combines the static base packages and the potential extra configured packages
     * to add the classpath scanner.
     * @return A list of string packages to pass to the classpath scanner.
     */
    protected Collection<String> allBasePackages() {
        // A fresh list is built on each call; duplicates between the fixed and extra packages are
        // kept.
        Collection<String> packages = new ArrayList<>(allBasePackages);

        // E.g. the fixed "com.ixsadex" plus a configured "org.example" gives [com.ixsadex,
        // org.example]; with no key set, the empty default adds nothing.
        List<String> extraPackages = ApolloGuiceContextListener.toListOfStrings(getConfiguration().getList(BASE_PACKAGES_KEY, Collections.emptyList()));
        packages.addAll(extraPackages);
        return packages;
    }

    /*
     * Configuration lists may hold non-string objects; convert each entry to its string form.
     */
    protected static List<String> toListOfStrings(List<Object> list) {
        // A null list from the configuration becomes an empty list, so callers can append without
        // checking.
        if (list == null) {
            return Collections.emptyList();
        }
        List<String> s = new ArrayList<String>(list.size());
        for (Object o : list) {
            s.add(o.toString());
        }
        return s;
    }

    protected ClasspathScanner getClasspathScanner() {
        List<Class<? extends Annotation>> annotations = annotationsToScanFor();
        // allBasePackages is evaluated twice, once for the log message and once for the scanner,
        // and each evaluation reads the configuration again.
        log.info("Creating a new governator classpath scanner with base packages: " + allBasePackages());
        return LifecycleInjector.createStandardClasspathScanner(allBasePackages(), annotations);
    }

    protected Iterable<? extends Module> getModules() {
        // Both modules are given the same configuration object that is installed globally.
        return Arrays.asList(new CodaHaleMetricsModule(),
                new ApolloJerseyModule(getConfiguration()));
    }

    protected BootstrapModule getBootstrapModule() {
        // Wrapping the configuration lets Governator's configuration binding read its values from
        // the same source.
        final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder()
                .withConfigurationManager(getConfiguration())
                .build();
        return new BootstrapModule() {
            @Override
            public void configure(BootstrapBinder binder) {
                binder.bindConfigurationProvider().toInstance(provider);
                applyWhenReadyBinder(binder);
            }
        };
    }

    /**
     * Static and public so that other bootstrap modules can wire the same event-bus setup; each
     * call creates its own pool, bus and dependency manager.
     */
    public static void applyWhenReadyBinder(BootstrapBinder binder) {
        final ForkJoinPool pool = new ForkJoinPool();
        log.info("Pool: " + pool + " (" + pool.getFactory().toString() + ")");
        // Registering the pool shutdown means CloseableRegistry.closeAll, run on destroy or on a
        // startup timeout, also stops the event threads.
        CloseableRegistry.register(new Closeable(){

            @Override
            public void close() throws IOException {
                pool.shutdownNow();
            }
        });
        // AsyncEventBus delivers events on the pool's threads instead of the thread that posts
        // them.
        final EventBus eventBus = new AsyncEventBus(pool);
        final AnnotatedDependencyFinder finder = new AnnotatedDependencyFinder(eventBus);
        final DependencyManager dependencyManager = new EventBusDependencyManager(eventBus);
        // Dependency manager is closeable so that its thread is destroyed on application shutdown.
        CloseableRegistry.register((Closeable) dependencyManager);
        // The dependency manager subscribes to events posted on the bus.
        eventBus.register(dependencyManager);
        binder.bind(EventBus.class).toInstance(eventBus);
        binder.bind(DependencyManager.class).toInstance(dependencyManager);

        // Matchers.any() applies the listener to every type Guice creates, so each injected
        // instance becomes a bus subscriber and is passed to the finder once its injection is
        // done.
        binder.bindListener(Matchers.any(), new TypeListener() {
            public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
                encounter.register(new InjectionListener<I>(){
                    public void afterInjection(I i) {
                        eventBus.register(i);
                        finder.register(i);
                    }
                });

            }
        });
    }

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // The name labels the log messages and the watcher thread.
        String appName = System.getProperty("appName", "Apollo");

        // Set before installConfiguration touches ConfigurationManager.
        System.setProperty("archaius.dynamicPropertyFactory.registerConfigWithJMX", "false");

        // This must run before the watcher starts, because the watcher's timeout is read from this
        // configuration.
        installConfiguration();

        // The watcher starts before injector creation, so a hang during creation or start is also
        // caught.
        spawnStartupWatcher(appName);

        try {
            // The superclass obtains the injector through getInjector; any Throwable from it or
            // from start is rethrown unchecked so that the container sees the failure.
            super.contextInitialized(servletContextEvent);
            start();
        } catch (Throwable e) {
            log.error("!!! Error while starting " + appName, e);
            throw new RuntimeException(appName + " failed to start. Aborting. See previous errors for details", e);
        }
    }

    private void spawnStartupWatcher(String appName) {

        // E.g. the default 180 seconds becomes 180000 ms. The current servlet thread is passed on,
        // so the watcher can interrupt it.
        Thread t = new Thread(
                new StartupWatcher(appName,
                        TimeUnit.SECONDS.toMillis(getConfiguration().getInt(STARTUP_TIMEOUT_KEY, 180)),
                        Thread.currentThread()),
                appName + "-startup-watcher");
        t.start();
    }

    protected void start() throws Exception {
        // Requires getInjector to have run, since that is where lifecycleManager is assigned.
        lifecycleManager.start();
    }

    /**
     * Hook for subclasses: these annotation types are passed to the classpath scanner. The default
     * list is empty.
     */
    protected List<Class<? extends Annotation>> annotationsToScanFor() {
        return Arrays.<Class<? extends Annotation>>asList();
    }

    /**
     * Shut down Apollo components.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // The Guice listener cleanup runs first, then the lifecycle manager and all registered
        // Closeables. Guava's Closeables.close does nothing for null and, with false, rethrows its
        // IOException, which is then propagated unchecked.
        super.contextDestroyed(servletContextEvent);

        try {
            log.info("Shutting down Apollo.");
            Closeables.close(lifecycleManager, false);
            CloseableRegistry.closeAll();
            log.info("Successfully shut down Apollo.");
        } catch (IOException e) {
            log.error("Error while stopping Apollo.", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Find the real filesystem path of the WEB-INF directory.
     */
    protected String findWebInfPath(ServletContext servletContext) {
        // Per the servlet API this can return null when the application is not unpacked on a
        // filesystem.
        return servletContext.getRealPath("WEB-INF");
    }

    protected void installConfiguration() {
        // ConfigurationManager holds one configuration per JVM. If another is already installed,
        // config is still built later by getConfiguration but is not installed globally.
        if (!ConfigurationManager.isConfigurationInstalled()) {
            this.getConfiguration();
            ConfigurationManager.install(config);
        } else {
            log.warn("A custom configuration was already installed; are we running within another container?");
        }
    }

    protected AbstractConfiguration getConfiguration() {
        // Lazy and unsynchronized; the first caller creates the configuration and later callers
        // reuse it.
        if (config == null) {
            config = new ApolloConfigurationFactory().createConfiguration();
        }
        return config;
    }

    /**
     * Runs on its own thread and reads the volatile injector and lifecycleManager fields of the
     * enclosing listener.
     */
    private class StartupWatcher implements Runnable {

        final String appName;

        /**
         * Captured in the constructor, on the servlet thread, so the deadline counts from when the
         * watcher is spawned.
         */
        final long start;

        final long timeoutMs;
        final Thread parentThread;

        public StartupWatcher(String appName, long timeoutMs, Thread parentThread) {
            this.appName = appName;
            this.start = System.currentTimeMillis();
            this.timeoutMs = timeoutMs;
            this.parentThread = parentThread;
        }

        @Override
        public void run() {
            // Checks once per second until start + timeoutMs; with 180000 ms that is roughly 180
            // checks.
            while (System.currentTimeMillis() < start + timeoutMs) {
                if (isStarted()) {
                    printStartedMessage();
                    return;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the watcher without triggering the shutdown path
                        // below.
                        log.error("Interrupted; exiting startup watcher thread.");
                        return;
                    }
                }
            }

            // Startup timed out; report what is missing.
            if (injector == null) {
                // Each missing piece is logged on its own line, so the cause of the timeout shows
                // in the log.
                log.error("Injector is null");
            }
            if (lifecycleManager == null) {
                log.error("LifecycleManager is null");
            } else if (!lifecycleManager.hasStarted()) {
                log.error("LifecycleManager has not started");
            }

            dieGracefully();
        }

        /**
         * Closes the lifecycle manager (if one exists) and all registered Closeables, then
         * interrupts the thread that was running contextInitialized.
         */
        private void dieGracefully() {
            log.error("!!! Apollo failed to start. Please see logs above for cause. ");

            if (lifecycleManager != null) {
                lifecycleManager.close();
            }

            CloseableRegistry.closeAll();

            parentThread.interrupt();  // Then do our best to unblock in case of hang.
        }

        private void printStartedMessage() {
            log.info("All components loaded successfully. Initialization may continue in the background.");
        }

        /**
         * Startup counts as done only once the injector exists and the lifecycle manager reports
         * that it has started.
         */
        private boolean isStarted() {
            return injector != null
                    && lifecycleManager != null
                    && lifecycleManager.hasStarted();
        }
    }
}
