package com.ixsadex.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.resources.AbstractProfileResource.Profiles;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN: this resource stands in for the query profiles service of the larger product, which
 * this project does not contain. CollectionManager gives a new collection its "default" query
 * profile through it (client/resources/QueryProfileClientResource). It keeps each collection's
 * aliases and their pipeline ids in ZooKeeper under /query-profiles, as the index profiles are
 * kept, and lists them back; it runs no queries.
 */
@Singleton
@ServiceName("query-profiles")
@Path("/collections/{collection}/query-profiles")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QueryProfileStubResource extends CuratorRegisteredResource {

  private final ItemStore<Profiles> store;

  @Inject
  public QueryProfileStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                  ConfigurationComponent config, ServletContext context, CuratorComponent curator,
                                  MetricRegistry metricRegistry, ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    store = new ItemStore<>(curator, metricRegistry, "/query-profiles",
        ItemReaders.newJacksonReader(mapper, Profiles.class), ItemWriters.newJacksonWriter(mapper, Profiles.class));
  }

  @WhenReady
  public void initStore(CuratorComponent curator) {
    store.init(curator);
  }

  @GET
  public Map<String, String> listProfiles(@PathParam("collection") String collection) {
    Profiles profiles = store.getItem(collection).orNull();
    return profiles == null ? Collections.<String, String>emptyMap() : profiles.pipelines;
  }

  @PUT
  @Path("{alias}")
  public void addProfile(@PathParam("collection") String collection, @PathParam("alias") String alias, String pipelineId) {
    Profiles profiles = store.getItem(collection).or(new Profiles(null));
    profiles.pipelines.put(alias, pipelineId);
    store.putItem(collection, profiles);
  }
}
