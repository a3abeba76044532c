package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * STAND-IN: this resource stands in for the connectors service of the larger product, which this
 * project does not contain. The cluster usage figures (usage/source/ConnectorsMetricsSource) ask it
 * for its own (client/resources/ConnectorsClientResource). It answers them from its state in
 * ZooKeeper: the data sources under /connectors/datasources, which stay empty here since it crawls
 * nothing, and the jobs running, none.
 */
@Singleton
@ServiceName("connectors")
@Path("/connectors")
public class ConnectorsStubResource extends CuratorRegisteredResource {

  private final CuratorComponent curator;

  @Inject
  public ConnectorsStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                ConfigurationComponent config, ServletContext context, CuratorComponent curator)
      throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.curator = curator;
  }

  @GET
  @Path("usage")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Long> getUsageNumbers() throws Exception {
    String path = "/connectors/datasources";
    long datasources = curator.get().checkExists().forPath(path) == null ? 0 : curator.get().getChildren().forPath(path).size();
    Map<String, Long> usage = new HashMap<>();
    usage.put("connectors.datasources", datasources);
    usage.put("connectors.jobs.running", 0L);
    return usage;
  }
}
