/*
 * Maps each HTTP call under /collections onto the CollectionManager, the CollectionStore or the
 * Solr client of the collection's search cluster. Single reads go through read, which also returns
 * the stored version; get, create and overwrite turn that version into an ETag on the per-request
 * response. Feature calls work read-modify-write: they read the collection, build a Feature from
 * its FeatureSpec defaults, put it back into the collection and store it under a version, and only
 * then run the feature's callback through the manager. Metrics and status are read from Solr.
 */
package com.ixsadex.apollojj.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.CollectionClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.CollectionErrors;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.CollectionMetrics;
import com.ixsadex.apollojj.common.models.Feature;
import com.ixsadex.apollojj.common.models.FeatureSpec;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.CollectionManager;
import com.ixsadex.apollojj.component.CollectionMetricHelper;
import com.ixsadex.apollojj.component.CollectionStore;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.FeatureStore;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.ixsadex.apollojj.solr.client.CoreAdminAPI;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.solr.client.StandaloneSolrClient;
import com.ixsadex.apollojj.solr.client.ZookeeperAPI;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The collections service: collections in ZooKeeper (/collections) with their Solr collections,
 * their features, status and metrics. A collection's features are served here, not in its JSON.
 */
@Singleton
@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CollectionResource extends CuratorRegisteredResource implements CollectionClientResource {

  /**
   * The manager handles whole collections and feature callbacks, while feature writes go straight
   * to the store with an explicit version.
   */
  private final CollectionManager manager;
  private final CollectionStore store;
  private final CollectionMetricHelper metricHelper;
  private final FeatureStore featureStore;
  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;

  /**
   * Injected per request into this singleton; get, create and overwrite add the version as ETag.
   */
  @Context
  private HttpServletResponse response;

  @Inject
  public CollectionResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                            ConfigurationComponent config, ServletContext context, CollectionManager manager,
                            CollectionStore store, CollectionMetricHelper metricHelper, FeatureStore featureStore,
                            SearchClusterComponent searchClusterComponent, ClientComponent clientComponent) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.manager = manager;
    this.store = store;
    this.metricHelper = metricHelper;
    this.featureStore = featureStore;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
  }

  @Override
  @GET
  public List<Collection> getCollections() throws RESTError {
    return manager.getCollections();
  }

  @Override
  @POST
  public Collection createCollection(Collection entity) throws RESTError {
    // The manager returns the item with its version, and withETag puts that version in the ETag
    // header before unwrapping the collection.
    return withETag(manager.createCollection(entity));
  }

  @Override
  @PUT
  @Path("{collection}")
  public Collection overwriteCollection(@PathParam("collection") String collection,
                                        @HeaderParam("If-Match") IfMatchHeader ifMatch,
                                        Collection model) throws RESTError {
    // A missing If-Match becomes -1 here, while the feature writes below fall back to the version
    // just read.
    return withETag(manager.overwriteCollection(collection, version(ifMatch), model));
  }

  @Override
  @GET
  @Path("{collection}")
  public Collection getCollection(@PathParam("collection") String collection) throws RESTError {
    // A missing collection gives a 404 from read, not an empty body.
    return withETag(read(collection));
  }

  @Override
  @DELETE
  @Path("{collection}")
  public void deleteCollection(@PathParam("collection") String id,
                               @QueryParam("solr") Boolean deleteSolr,
                               @QueryParam("purge") Boolean purge,
                               @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError {
    // deleteSolr and purge are passed on as given, so either may be null when the query parameter
    // is absent.
    manager.deleteCollection(id, deleteSolr, purge, version(ifMatch));
  }

  /**
   * Every default feature, as the collection has it or, when it has not set it, disabled with the
   * default parameters.
   */
  @Override
  @GET
  @Path("{collection}/features")
  public List<Feature> listFeatures(@PathParam("collection") String collection) throws RESTError {
    // Only default features are listed, so a stored feature whose name no FeatureSpec has is left
    // out of the list.
    Collection c = read(collection).get();
    List<Feature> features = new ArrayList<>();
    for (FeatureSpec spec : featureStore.listDefaultFeatures()) {
      features.add(featureOf(c, spec));
    }
    return features;
  }

  @Override
  @GET
  @Path("{collection}/features/{feature}")
  public Feature getFeature(@PathParam("collection") String collection,
                            @PathParam("feature") String shortIdOrFqn) throws RESTError {
    return featureOf(read(collection).get(), featureStore.getDefaultFeature(shortIdOrFqn));
  }

  /**
   * The properties' "enabled" turns the feature on or off; the other properties are its parameters
   * over the defaults. A change of "enabled" runs the feature's callback unless callback=false.
   */
  @Override
  @PUT
  @Path("{collection}/features/{feature}")
  public void overwriteFeature(@PathParam("collection") String collection,
                               @PathParam("feature") String shortIdOrFqn,
                               @QueryParam("callback") Boolean synchronous,
                               @HeaderParam("If-Match") IfMatchHeader ifMatch,
                               Map<String, Object> properties) throws RESTError {
    // The read version is kept so that store, when there is no If-Match, refuses the write if the
    // collection changed since this read.
    ItemReadStore.ItemAndVersion<Collection> c = read(collection);
    FeatureSpec spec = featureStore.getDefaultFeature(shortIdOrFqn);
    Feature old = featureOf(c.get(), spec);
    // The parameters start from the spec defaults and not from the old feature's, so a parameter
    // left out of the request goes back to its default. For example, defaults {a: 1, b: 2} and
    // properties {b: 3, enabled: "true"} give params {a: 1, b: 3}.
    Map<String, Object> params = new HashMap<>(spec.defaults);
    params.putAll(properties);
    // enabled is taken out of the merged map, so an "enabled" among the defaults also counts when
    // the request has none. It never stays among the parameters.
    Object enabled = params.remove("enabled");
    // Boolean.valueOf of the text gives true only for "true" in any case, so "yes" or 1 turn the
    // feature off. Without any enabled value, the old state is kept.
    Feature feature = new Feature(spec.name, c.get().id, params, enabled == null ? old.enabled : Boolean.valueOf(enabled.toString()));
    store(c, feature, ifMatch);
    // The callback runs after the collection is stored and only when the enabled state changed. A
    // null callback parameter counts as true, and only an explicit false skips it.
    if (feature.enabled != old.enabled && !Boolean.FALSE.equals(synchronous)) {
      manager.runCallbackForFeature(spec.callback, feature);
    }
  }

  /**
   * Back to the defaults, disabled; an enabled feature's callback runs to disable it. With
   * callback=true the feature is removed from the collection instead of stored disabled.
   */
  @Override
  @DELETE
  @Path("{collection}/features/{feature}")
  public void resetFeature(@PathParam("collection") String collection,
                           @PathParam("feature") String shortIdOrFqn,
                           @QueryParam("callback") Boolean removeFromCollection,
                           @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> c = read(collection);
    FeatureSpec spec = featureStore.getDefaultFeature(shortIdOrFqn);
    // For a feature the collection never set, featureOf gives a disabled one, so no callback runs
    // below.
    Feature old = featureOf(c.get(), spec);
    Feature feature = new Feature(spec.name, c.get().id, spec.defaults, false);
    if (Boolean.TRUE.equals(removeFromCollection)) {
      // This removes the feature from the map of the collection just read, then writes the
      // collection under the same version rule that store uses.
      c.get().features.remove(spec.name);
      store.putItem(c.get().id, c.get(), version(ifMatch, c));
    } else {
      store(c, feature, ifMatch);
    }
    // The callback gets the disabled default feature even when the feature was removed from the
    // collection.
    if (old.enabled) {
      manager.runCallbackForFeature(spec.callback, feature);
    }
  }

  @Override
  @GET
  @Path("{collection}/stats")
  public CollectionMetrics getCollectionMetrics(@PathParam("collection") String collection) throws RESTError {
    Collection c = read(collection).get();
    try {
      // Everything in the try comes from Solr, so any exception there becomes a 500. read stays
      // outside the try so that its 404 gets through.
      SolrClient solrClient = searchClusterComponent.getSolrClient(searchClusterComponent.getSearchCluster(c));
      String solrName = c.solrParams.name;
      CollectionMetricHelper.RequestsAndTime stats = metricHelper.getAggregatedSearchStats(c);
      long size = 0;
      long uptime = 0;
      Date lastModified = null;
      // Null entries come from cores whose status was not found. They are skipped, as are cores
      // without index data. Sizes add up across cores, while uptime and lastModified keep the
      // largest or latest value.
      for (CoreAdminAPI.CoreStatus core : cores(solrClient, solrName)) {
        if (core != null && core.index != null) {
          size += core.index.sizeInBytes == null ? 0 : core.index.sizeInBytes;
          uptime = Math.max(uptime, core.uptime == null ? 0 : core.uptime);
          if (core.index.lastModified != null && (lastModified == null || core.index.lastModified.after(lastModified))) {
            lastModified = core.index.lastModified;
          }
        }
      }
      // Requests are divided by the longest core uptime in seconds. For example, 5000 requests
      // over an uptime of 100000 gives 100 s and 50 queries per second; an uptime of 0 gives 0
      // rather than a division by zero.
      double qps = uptime > 0 ? stats.requests / (uptime / 1000d) : 0;
      return new CollectionMetrics(c.id, metricHelper.getNumberOfDocuments(solrClient, solrName), stats.requests, qps,
          size, lastModified);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not read the metrics of collection " + collection, e);
    }
  }

  @Override
  @GET
  @Path("{collection}/status")
  public ZookeeperAPI.CollectionInfo getCollectionStatus(@PathParam("collection") String collection) throws RESTError {
    Collection c = read(collection).get();
    SolrClient solrClient = searchClusterComponent.getSolrClient(searchClusterComponent.getSearchCluster(c));
    // Only a SolrCloud client has a cluster state to answer from, so any other client is a 400.
    if (!(solrClient instanceof SolrCloudClient)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The status of a standalone Solr collection is not kept");
    }
    ZookeeperAPI.CollectionInfo info;
    try {
      info = ((SolrCloudClient) solrClient).getZookeeperAPI().getClusterState().collections.get(c.solrParams.name);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
    // The collection exists in the store but Solr has no collection of that name.
    if (info == null) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Solr collection '" + c.solrParams.name + "' does not exist");
    }
    return info;
  }

  /**
   * The core status of each of the Solr collection's cores: on SolrCloud from the nodes of its
   * replicas, on a standalone Solr the core named after the collection.
   */
  private List<CoreAdminAPI.CoreStatus> cores(SolrClient solrClient, String solrName) throws Exception {
    List<CoreAdminAPI.CoreStatus> cores = new ArrayList<>();
    if (solrClient instanceof SolrCloudClient) {
      // A Solr collection missing from the cluster state leaves the list empty, so the metrics
      // come out as zero size and no lastModified.
      ZookeeperAPI.CollectionInfo info = ((SolrCloudClient) solrClient).getClusterStateReader().getClusterState().collections.get(solrName);
      if (info != null) {
        for (ZookeeperAPI.ShardInfo shard : info.shards.values()) {
          for (ZookeeperAPI.ReplicaInfo replica : shard.replicas.values()) {
            // A CoreAdminAPI is built for each replica and asked for every core status on that
            // node, and then only the replica's core is kept. The get may return null, which
            // getCollectionMetrics skips.
            CoreAdminAPI api = new CoreAdminAPI(clientComponent.getJerseyClient(), clientComponent.getMetricRegistry(), replica.baseUrl);
            cores.add(api.getAllCoreStatus().get(replica.core));
          }
        }
      }
    } else {
      // On a standalone Solr, the core has the same name as the Solr collection.
      cores.add(((StandaloneSolrClient) solrClient).getCoreAdminAPI().getAllCoreStatus().get(solrName));
    }
    return cores;
  }

  private ItemReadStore.ItemAndVersion<Collection> read(String collection) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> c = store.getItem(collection);
    if (!c.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collection + "' does not exist");
    }
    return c;
  }

  private Collection withETag(ItemReadStore.ItemAndVersion<Collection> c) {
    // The ETag is weak and holds the version number, so version 7 is written as W/"7".
    response.addHeader("ETag", new EntityTag(Integer.toString(c.version()), true).toString());
    return c.get();
  }

  private void store(ItemReadStore.ItemAndVersion<Collection> c, Feature feature, IfMatchHeader ifMatch) {
    // This changes the collection object from the read in place, replacing any feature of that
    // name, before writing the collection back.
    c.get().setFeature(feature.name, feature);
    store.putItem(c.get().id, c.get(), version(ifMatch, c));
  }

  private static Feature featureOf(Collection c, FeatureSpec spec) {
    // Used by both reads and writes, so an unset feature always looks disabled with the spec
    // defaults.
    return c.getFeature(spec.name).or(new Feature(spec.name, c.id, spec.defaults, false));
  }

  /**
   * Without If-Match, -1: any version.
   */
  private static int version(IfMatchHeader ifMatch) {
    return ifMatch == null ? -1 : ifMatch.toInt();
  }

  /**
   * Without If-Match, the version just read, so a change in between is refused.
   */
  private static int version(IfMatchHeader ifMatch, ItemReadStore.ItemAndVersion<Collection> c) {
    return ifMatch == null ? c.version() : ifMatch.toInt();
  }
}
