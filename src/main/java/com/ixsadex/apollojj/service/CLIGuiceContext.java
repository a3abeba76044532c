/*
 * Command-line variant of the listener. It scans no base packages and binds every @Command class
 * found in com.ixsadex.apollojj.command into a Set<Action> multibinding. It also eagerly binds the
 * ZooKeeper configuration, Curator and configuration components, plus an ObjectMapper. close shuts
 * the lifecycle manager and then walks the installed configuration tree, stopping every dynamic
 * source.
 */
package com.ixsadex.apollojj.service;

import com.google.common.collect.Sets;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.ZooKeeperConfigurationComponent;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;
import com.netflix.governator.lifecycle.ClasspathScanner;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.felix.gogo.commands.Action;
import org.apache.felix.gogo.commands.Command;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLIGuiceContext extends ApolloGuiceContextListener implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(CLIGuiceContext.class);

    /**
     * The empty set replaces the inherited "com.ixsadex" and any configured extras. With the
     * default empty annotation list, Governator's scanner therefore has no packages to search.
     */
    @Override
    protected Collection<String> allBasePackages() {
        return Sets.newHashSet();
        // NOT calling super, so that com.ixsadex is not added.
    }

    @Override
    protected Iterable<? extends Module> getModules() {
        List<Module> list = new ArrayList<Module>();
        list.add(new Module() {
            public void configure(Binder binder) {
                // Each scanned class carrying @Command must implement Action: asSubclass throws
                // ClassCastException otherwise, and injector creation fails.
                List<Class<? extends Annotation>> annotations = new ArrayList<Class<? extends Annotation>>(1);
                annotations.add(Command.class);
                // Only com.ixsadex.apollojj.command is scanned. Each class carrying @Command is
                // added to the Set<Action> multibinding.
                ClasspathScanner scanner = new ClasspathScanner(Sets.newHashSet("com.ixsadex.apollojj.command"), annotations);
                Set<Class<?>> classes = scanner.getClasses();

                // Several modules may contribute to the same Set<Action>; Guice merges their
                // bindings.
                Multibinder<Action> multibinder = Multibinder.newSetBinder(binder, Action.class);
                for ( Class<?> aClass: classes ) {
                    multibinder.addBinding().to(aClass.asSubclass(Action.class));
                }
            }
        });

        list.add(new Module() {
            @Override
            public void configure(Binder binder) {
                // Eager singletons are built during injector creation, so connection or
                // configuration failures surface at startup.
                binder.bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
                binder.bind(CuratorComponent.class).asEagerSingleton();

                // A single mapper instance from ObjectMapperFactory is shared by every injection
                // point.
                binder.bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());

                binder.bind(ConfigurationComponent.class).asEagerSingleton();
            }
        });
        return list;
    }

    /**
     * Alias for close.
     */
    public void stop() { close(); }

    @Override
    public void close() {
        // Requires that the injector was built, so that lifecycleManager is set; config is the
        // instance created by getConfiguration.
        lifecycleManager.close();
        stopConfiguration(config);
    }

    /**
     * Recursively stop all dynamic configurations, so that no threads are held up by them.
     */
    private void stopConfiguration(Configuration config) {
        // E.g. an aggregated configuration holding one dynamic child and one static child stops
        // only the dynamic child; sources of other types are left alone.
        if (config instanceof DynamicConfiguration) {
            ((DynamicConfiguration) config).stopLoading();
        }
        if (config instanceof AggregatedConfiguration) {
            for (AbstractConfiguration configuration : ((AggregatedConfiguration) config).getConfigurations()) {
                stopConfiguration(configuration);
            }
        }
    }
}
