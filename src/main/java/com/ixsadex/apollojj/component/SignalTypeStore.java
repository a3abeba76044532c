/*
 * Item store for SignalType objects, kept under the "/signal-types" ZooKeeper path and read and
 * written with Jackson. It is bound as a singleton. Because it passes a CuratorComponent, it
 * cannot serve reads or writes until ItemStore.init supplies the client.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.SignalType;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class SignalTypeStore extends ItemStore<SignalType> {
    public static final String STORE_PATH = "/signal-types";
    @Inject
    public SignalTypeStore(final CuratorComponent curator,
                           final MetricRegistry metricRegistry,
                           final ObjectMapper mapper) {
        // Builds the Jackson reader and writer from the injected mapper for SignalType.
        super(curator,
                metricRegistry,
                STORE_PATH,
                ItemReaders.newJacksonReader(mapper, SignalType.class),
                ItemWriters.newJacksonWriter(mapper, SignalType.class));
    }
}
