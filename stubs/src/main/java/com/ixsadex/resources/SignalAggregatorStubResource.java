package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.models.AggregationType;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN: this resource stands in for the signal aggregator service of the larger product, which
 * this project does not contain. MetricLoggingComponent gives it the definitions of the hourly and
 * daily metric rollups (client/resources/SignalAggregatorClientResource). It stores the
 * definitions in ZooKeeper under /aggregator/aggregations and lists their ids; it aggregates
 * nothing.
 */
@Singleton
@ServiceName("aggregator")
@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SignalAggregatorStubResource extends CuratorRegisteredResource {

  private final ItemStore<AggregationType> store;

  @Inject
  public SignalAggregatorStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                      ConfigurationComponent config, ServletContext context, CuratorComponent curator,
                                      MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    store = new ItemStore<>(curator, metricRegistry, "/aggregator/aggregations",
        ItemReaders.newJacksonReader(mapper, AggregationType.class),
        ItemWriters.newJacksonWriter(mapper, AggregationType.class));
  }

  @WhenReady
  public void initStore(CuratorComponent curator) {
    store.init(curator);
  }

  /** A definition whose id is taken answers 409. */
  @POST
  @Path("aggregations")
  public void postAggregation(AggregationType aggregation) {
    store.putItem(aggregation.id, aggregation, -1, true);
  }

  @GET
  @Path("aggregations")
  public List<String> listAggregations() {
    return store.listItems();
  }
}
