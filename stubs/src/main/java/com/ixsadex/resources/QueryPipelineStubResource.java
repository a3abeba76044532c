package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collection;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN: this resource stands in for the query pipelines service of the larger product, which
 * this project does not contain. CollectionManager creates a new collection's default query
 * pipeline through it (client/resources/QueryPipelineClientResource). It stores the pipelines it
 * is given in ZooKeeper under /query-pipelines and lists them back; it runs no queries.
 */
@Singleton
@ServiceName("query-pipelines")
@Path("/query-pipelines")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QueryPipelineStubResource extends CuratorRegisteredResource {

  private final ItemStore<Pipeline> store;

  @Inject
  public QueryPipelineStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                   ConfigurationComponent config, ServletContext context, CuratorComponent curator,
                                   MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    store = new ItemStore<>(curator, metricRegistry, "/query-pipelines",
        ItemReaders.newJacksonReader(mapper, Pipeline.class), ItemWriters.newJacksonWriter(mapper, Pipeline.class));
  }

  @WhenReady
  public void initStore(CuratorComponent curator) {
    store.init(curator);
  }

  @GET
  public Collection<Pipeline> listPipelines() {
    return store.getItems();
  }

  @POST
  public Pipeline createPipeline(Pipeline pipeline) {
    store.putItem(pipeline.getId(), pipeline, -99, true);
    return pipeline;
  }
}
