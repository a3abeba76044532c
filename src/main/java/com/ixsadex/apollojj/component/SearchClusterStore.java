/*
 * Item store for SearchCluster objects, kept under the "/search-clusters" ZooKeeper path and read
 * and written with Jackson. It is bound as a singleton. Because it uses the CuratorComponent
 * constructor, it cannot serve reads or writes until ItemStore.init supplies the client.
 */
package com.ixsadex.apollojj.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class SearchClusterStore extends ItemStore<SearchCluster> {
    public static final String STORE_PATH = "/search-clusters";
    @Inject
    public SearchClusterStore(final CuratorComponent curator,
                              final MetricRegistry metricRegistry,
                              final ObjectMapper mapper) {
        // Builds the Jackson reader and writer from the injected mapper for SearchCluster.
        super(curator,
                metricRegistry,
                STORE_PATH,
                ItemReaders.newJacksonReader(mapper, SearchCluster.class),
                ItemWriters.newJacksonWriter(mapper, SearchCluster.class));
    }
}
