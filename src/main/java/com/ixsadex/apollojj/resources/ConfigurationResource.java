/*
 * Serves the service's configuration over REST: reading one key, listing and filtering all keys,
 * and writing a key. Reads use the aggregated configuration held by the inherited config
 * component. Writes go to the ZooKeeper configuration component and are then recorded in
 * HistoryStore as item history under this service's name and the key. Jersey's @Singleton makes
 * one instance serve all requests, so no request state is kept in fields.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.ConfigurationClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.HistoryEvent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollojj.config.ConfigurationUtil;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.netflix.config.AggregatedConfiguration;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConfigurationResource extends CuratorRegisteredResource implements ConfigurationClientResource {
  private static final Logger log = LoggerFactory.getLogger(ConfigurationResource.class);

  protected final ZooKeeperConfigurationComponent zkComponent;

  @Inject
  public ConfigurationResource(ZooKeeperConfigurationComponent zkComponent,
                               CuratorServiceRegistryComponent serviceRegistry,
                               HistoryStore historyStore,
                               ConfigurationComponent config,
                               ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.zkComponent = zkComponent;
  }

  @Override
  @GET
  @Path("{key}")
  @Timed
  public String getProperty(@PathParam("key") String key) throws RESTError {
    // A key that is not set returns null rather than an error.
    return config.getString(key, null);
  }

  @Override
  @GET
  @Timed
  public Map<String, Object> find(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix, @QueryParam("verbose") boolean verbose) throws RESTError {
    // Filters apply in order, pattern then prefix, so a key must pass both; e.g. pattern "timeout"
    // with prefix "db." keeps "db.read.timeout" but drops "http.timeout".
    AggregatedConfiguration aggregatedConfiguration = config.getConfiguration();
    Map<String, Object> conf = asMap(aggregatedConfiguration);
    if (pattern != null && !pattern.isEmpty()) {
      conf = filterByPattern(conf, pattern);
    }
    if (prefix != null && !prefix.isEmpty()) {
      // Pattern.quote makes the prefix literal, so "db." matches only keys starting with the
      // characters "db." and its dot is not a wildcard.
      conf = filterByPattern(conf, "^" + Pattern.quote(prefix));
    }
    if (verbose) {
      // With verbose set, each value is replaced by the locations that supply that key; the set of
      // keys is unchanged.
      conf = addLocations(conf, aggregatedConfiguration);
    }
    return conf;
  }

  private Map<String, Object> addLocations(Map<String, Object> conf, AggregatedConfiguration aggregatedConfiguration) {
    Map<String, Object> newConf = new HashMap<>(conf.size());
    for (String key : conf.keySet()) {
      newConf.put(key, ConfigurationUtil.getPropertyLocations(key, aggregatedConfiguration));
    }
    return newConf;
  }

  /**
   * Copies every key and its current value into a new HashMap, so later filtering works on this
   * snapshot and not on the live configuration.
   */
  private Map<String, Object> asMap(Configuration conf) {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = conf.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, conf.getProperty(key));
    }
    return map;
  }

  private Map<String, Object> filterByPattern(Map<String, Object> conf, String pattern) {
    Pattern p = Pattern.compile(pattern);
    // Predicates.contains uses find(), so an unanchored pattern matches anywhere in the key; the
    // result is a filtered view over conf, not a copy.
    return Maps.filterKeys(conf, Predicates.contains(p));
  }

  @Override
  @PUT
  @Path("{key}")
  @Timed
  public void setProperty(@PathParam("key") String key, String value) throws RESTError {
    // The event's start time is taken before the write; its end time is set only after ZooKeeper
    // accepts the value.
    HistoryEvent he = new HistoryEvent(new Date(), null, getServiceName(), "setProperty", null, null, null);
    he.addDetail(key, value);

    // Passing the raw string through a MapConfiguration stores the value in the form
    // commons-configuration produces for it rather than the request text as is.
    MapConfiguration mapConfiguration = new MapConfiguration(new HashMap<>());

    mapConfiguration.setProperty(key, value);
    Object newValue = mapConfiguration.getProperty(key);

    zkComponent.setProperty(key, newValue);
    // If the ZooKeeper write throws, the exception propagates and no history event is recorded.
    he.end = new Date();
    historyStore.addItemHistory(getServiceName(), key, he);
  }

  @Override
  @POST
  @Path("{key}")
  @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @Timed
  public void createProperty(@PathParam("key") String key, String value) throws RESTError {
    // POST behaves exactly like PUT but also accepts a text/plain body.
    setProperty(key, value);
  }
}
