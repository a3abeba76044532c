/*
 * Creates, overwrites and deletes collections while keeping three things in step: the Solr
 * collection on the collection's search cluster, the Collection record in CollectionStore, and the
 * default query and index pipelines and profiles reached through ClientComponent resource clients.
 * Creation and overwrite run in a fixed order: name check, Solr check or creation, store write,
 * then pipeline bootstrap. A late failure therefore leaves the earlier steps in place. Deletion
 * first disables each default feature the collection has through its callback, then calls
 * flushCollectionId, removes the record, and optionally drops the Solr collection.
 */
package com.ixsadex.apollojj.component;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.call.CallFactory;
import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollojj.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollojj.client.resources.IndexProfileClientResource;
import com.ixsadex.apollojj.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollojj.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollojj.client.resources.QueryProfileClientResource;
import com.ixsadex.apollojj.common.error.CollectionErrors;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.Feature;
import com.ixsadex.apollojj.common.models.FeatureSpec;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.solr.client.SolrAPIException;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CollectionManager {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionManager.class);

  private final CollectionStore collectionStore;
  private final SearchClusterComponent searchClusterComponent;
  private final FeatureStore featureStore;
  private final CallFactory callFactory;
  private final ClientComponent clientComponent;

  /**
   * Accepts one or more ASCII letters, digits, underscores or hyphens and nothing else:
   * "sales_2-a" matches, while "sales 2", "a.b" and the empty string do not.
   */
  private static final Pattern VALID_COLLECTION_NAME = Pattern.compile("^[A-Za-z0-9_-]+$");

  @Inject
  public CollectionManager(CollectionStore collectionStore, SearchClusterComponent searchClusterComponent,
                           FeatureStore featureStore, CallFactory callFactory, ClientComponent clientComponent) {
    this.collectionStore = collectionStore;
    this.searchClusterComponent = searchClusterComponent;
    this.featureStore = featureStore;
    this.callFactory = callFactory;
    this.clientComponent = clientComponent;
  }

  public List<Collection> getCollections() {
    return collectionStore.getItems();
  }

  public ItemReadStore.ItemAndVersion<Collection> getCollection(String collectionId) {
    return collectionStore.getItem(collectionId);
  }

  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection) throws RESTError {
    // Pipelines are bootstrapped by default.
    return createCollection(collection, true);
  }

  public ItemReadStore.ItemAndVersion<Collection> createCollection(Collection collection, boolean createPipelines) throws RESTError {
    // A missing id is replaced, through newId, by a random UUID string, whose hex digits and
    // hyphens always pass the name check below.
    if(collection.id == null) {
      collection = collection.newId(UUID.randomUUID().toString());
    }
    if(!VALID_COLLECTION_NAME.matcher(collection.id).matches()) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.InvalidName, "Collection " + collection.id);
    }

    // Solr is checked or created before anything is stored, so a Solr failure leaves the store
    // untouched. This step may also fill in solrParams.name, numShards and replicationFactor on
    // the object that is then stored.
    maybeCreateSolrCollection(collection);
    int newVersion = collectionStore.putItem(collection.id, collection, -99, true);

    if(createPipelines) {
      try {
        ensureQueryPipelineExists(collection.id);
        ensureIndexPipelineExists(collection.id);
      } catch (RESTError | IOException e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown,
          "Collection " + collection.id + " created successfully, but failed to create default pipelines", e);
      }
    }
    return ItemReadStore.ItemAndVersion.of(collection, newVersion);
  }


  public ItemReadStore.ItemAndVersion<Collection> overwriteCollection(String collectionId, int version, Collection collection) throws RESTError {
    // An entity id is optional; when present it must equal the URL id, otherwise the result is a
    // 400. A null id is filled in from the URL by newId.
    if(collection.id != null && !collection.id.equals(collectionId)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID in entity does not match ID in URL");
    }
    collection = collection.newId(collectionId);
    // Runs the same Solr check as creation, so overwriting with a solrParams.name that does not
    // exist in Solr yet creates that Solr collection.
    maybeCreateSolrCollection(collection);
    // The caller's version goes to the store. Unlike createCollection, the pipelines are
    // bootstrapped unconditionally, and each ensure step does nothing when a "default" profile
    // already exists.
    int newVersion = collectionStore.putItem(collectionId, collection, version);

    try {
      ensureQueryPipelineExists(collection.id);
      ensureIndexPipelineExists(collection.id);
    } catch (RESTError | IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown,
        "Collection " + collection.id + " updated successfully, but failed to create default pipelines", e);
    }
    return ItemReadStore.ItemAndVersion.of(collection, newVersion);
  }

  /**
   * Throws NOT_FOUND when the collection is absent. A null deleteFromSolr leaves Solr as it is.
   */
  public void deleteCollection(String collectionId, Boolean deleteFromSolr, Boolean purge, int version) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);

    if(!collection.isPresent()) {
      LOG.debug("The Collection with id '{}' does not exist", collectionId);
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "The Collection with id '" + collectionId + "' does not exist");
    }

    // Each default feature the collection has is switched off and its callback is called with the
    // purge flag in its params, a null purge included. A failing callback is only logged, so
    // deletion goes on even if that feature's cleanup did not run.
    for(FeatureSpec spec : featureStore.listDefaultFeatures()) {
      Optional<Feature> feature = collection.get().getFeature(spec.name);
      if(feature.isPresent()) {
        feature.get().enabled = false;
        feature.get().params.put("purge", purge);
        try {
          runCallbackForFeature(spec.callback, feature.get());
        } catch(Throwable e) {
          LOG.error("Error while disabling feature " + feature.get().name + " for collection " + collectionId +
                  ". Attempting to continue deleting this collection, but some data may be inconsistent", e);
        }
      }
    }

    // These steps happen only after all the feature callbacks, and deleteItem receives the
    // caller's version.
    searchClusterComponent.flushCollectionId(collection.get().id);
    collectionStore.deleteItem(collection.get().id, version);

    // Only an explicit TRUE drops the Solr collection; null and FALSE both leave it. This runs
    // after the record is already deleted, so a failure here leaves Solr holding a collection the
    // store no longer lists.
    if(Boolean.TRUE.equals(deleteFromSolr)) {
      try {
        // When the collection names an explicit config set, the configs are kept; a null config
        // name means the configs are deleted along with the collection.
        boolean deleteConfigs = collection.get().solrParams.collectionConfigName == null;
        SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.get().searchClusterId);
        // Deletion is only attempted through a SolrCloudClient; any other client type ends in an
        // error.
        if(solrClient instanceof SolrCloudClient) {
          ((SolrCloudClient)solrClient).deleteCollection(collection.get().solrParams.name, deleteConfigs);
        } else {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Deleting collections in standalone Solr server is not supported");
        }
      }
      catch (Exception e) {
        // Failures in the Solr step are logged as warnings and reported as a 500 with the original
        // cause attached.
        String message = "Could not delete collection with id '" + collectionId + "' from Solr";
        LOG.warn(message, e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
      }
    }
  }

  /**
   * Makes sure the Solr collection behind a Collection exists, creating it on SolrCloud when it is
   * missing. It changes collection.solrParams in place and needs solrParams to be non-null. An
   * existing Solr collection is left as it is, and its numShards and replicationFactor in the
   * record are not filled in.
   */
  private void maybeCreateSolrCollection(Collection collection) throws RESTError {
    boolean needToCreate = false;
    // A missing Solr name defaults to the collection id, so id "orders" uses the Solr collection
    // "orders".
    if(collection.solrParams.name == null) {
      collection.solrParams.name = collection.id;
    }
    SolrClient solrClient = searchClusterComponent.getSolrClientForSearchCluster(collection.searchClusterId);
    boolean exists;
    try {
      exists = solrClient.collectionExists(collection.solrParams.name);
    }
    catch (Exception e) {
      // A failed existence check is a 500, and nothing is created or stored.
      String message = "Could not check if collection " + collection.solrParams.name + " exists in Solr";
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, message, e);
    }
    if(!exists) {
      needToCreate = true;
    }
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    // A standalone cluster can only use collections that already exist there; asking to create one
    // is a 400.
    if(needToCreate && !sc.isCloud()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Creating collections in standalone Solr server is not supported");
    }
    if(needToCreate) {
      // The cast depends on a cloud search cluster handing out a SolrCloudClient.
      SolrCloudClient solrCloudClient = (SolrCloudClient)solrClient;
      if(collection.solrParams.numShards == null) {
        // Defaults to one shard per live node with a floor of one: 3 live nodes give numShards 3,
        // and an empty live-node list gives 1. A numShards set by the caller is kept.
        int numNodes = solrCloudClient.getSolrLiveNodesCache().getLiveNodes().size();
        if(numNodes == 0) numNodes = 1;
        collection.solrParams.numShards = numNodes;
      }
      if(collection.solrParams.replicationFactor == null) {
        collection.solrParams.replicationFactor = 1;
      }
      try {
        solrCloudClient.createCollection(collection.solrParams);
      } catch (Exception e) {
        LOG.warn("Could not create collection in Solr", e);
        // A SolrAPIException that has a message passes that message through to the REST error;
        // anything else gets the generic message. Both cases are a 500.
        if(e instanceof SolrAPIException && e.getMessage() != null)
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e);

        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not create collection in Solr", e);
      }
    }
  }

  /**
   * Bootstraps the collection's query side. If no profile named "default" exists, it builds a
   * pipeline from the search-defaults template named "<collectionId>-default" (for example
   * "orders-default"), creates it, and adds a "default" profile for it. Once that profile exists,
   * a repeat call does nothing beyond logging.
   */
  private void ensureQueryPipelineExists(String collectionId) throws RESTError, IOException {
    LOG.info("Creating query pipeline for Collection " + collectionId);
    Optional<QueryPipelineClientResource> maybeQueryPipelineClient = clientComponent.getResourceClient(QueryPipelineClientResource.class);
    Optional<QueryProfileClientResource> maybeQueryProfileClient = clientComponent.getResourceClient(QueryProfileClientResource.class);
    Optional<QueryPipelineTemplateClientResource> maybeQueryTemplateClient =
      clientComponent.getResourceClient(QueryPipelineTemplateClientResource.class);
    // All three resource clients must be available; if any is absent, nothing is created and the
    // method fails with a 500.
    if(maybeQueryPipelineClient.isPresent() && maybeQueryProfileClient.isPresent() && maybeQueryTemplateClient.isPresent()) {
      QueryPipelineClientResource pipelineClient = maybeQueryPipelineClient.get();
      QueryProfileClientResource profileClient = maybeQueryProfileClient.get();
      QueryPipelineTemplateClientResource templateClient = maybeQueryTemplateClient.get();
      if(!profileClient.listProfiles(collectionId).containsKey("default")) {
        Pipeline pipeline = templateClient.getSearchDefaultsTemplate(collectionId + "-default");
        Pipeline createdPipeline = pipelineClient.createPipeline(pipeline);
        LOG.info("Created Query Pipeline " + createdPipeline.getId() + " for Collection " + collectionId);
        // The profile is linked using the id of the pipeline as built from the template, while the
        // log line above reports the id returned by createPipeline.
        profileClient.addProfile(collectionId, "default", pipeline.getId());
      }
    } else {
      String error = "Could not bootstrap pipelines/profiles for Collection '" + collectionId + "'";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, error);
    }
  }

  /**
   * Mirrors ensureQueryPipelineExists for indexing, using the index template's default pipeline
   * and the index profile client. The same "default" profile check makes repeat calls do nothing.
   */
  private void ensureIndexPipelineExists(String collectionId) throws RESTError, IOException {
    LOG.info("Creating index pipeline for Collection " + collectionId);
    Optional<IndexPipelineClientResource> maybeIndexPipelineClient = clientComponent.getResourceClient(IndexPipelineClientResource.class);
    Optional<IndexProfileClientResource> maybeIndexProfileClient = clientComponent.getResourceClient(IndexProfileClientResource.class);
    Optional<IndexPipelineTemplateClientResource> maybeIndexTemplateClient =
      clientComponent.getResourceClient(IndexPipelineTemplateClientResource.class);
    if(maybeIndexPipelineClient.isPresent() && maybeIndexProfileClient.isPresent() && maybeIndexTemplateClient.isPresent()) {
      IndexPipelineClientResource pipelineClient = maybeIndexPipelineClient.get();
      IndexProfileClientResource profileClient = maybeIndexProfileClient.get();
      IndexPipelineTemplateClientResource templateClient = maybeIndexTemplateClient.get();
      if(!profileClient.listProfiles(collectionId).containsKey("default")) {
        Pipeline pipeline = templateClient.getDefaultTemplate(collectionId + "-default");
        Pipeline createdPipeline = pipelineClient.createPipeline(pipeline);
        LOG.info("Created Index Pipeline " + createdPipeline.getId() + " for Collection " + collectionId);
        profileClient.addProfile(collectionId, "default", pipeline.getId());
      }
    } else {
      String error = "Could not bootstrap pipelines/profiles for Collection '" + collectionId + "'";
      LOG.error(error);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, error);
    }
  }

  /**
   * Calls a feature's callback endpoint with the feature sent as a JSON body. callParams is
   * changed in place: its Content-Type header and entity are overwritten, so the caller's
   * CallParams object keeps this feature as its entity afterwards.
   */
  public void runCallbackForFeature(CallParams callParams, Feature feature) throws RESTError {
    callParams.headers.put("Content-Type", "application/json");
    callParams.entity = feature;
    try {
      Map<String, Object> resp = callFactory.buildCall(callParams).execute();
      // A service call's error is a RESTError, or a String without a body; a Solr call's a Throwable.
      Object error = resp.get("error");
      if(error instanceof RESTError) {
        throw (RESTError)error;
      } else if(error != null) {
        // Any other non-null error value becomes a 500 whose message includes it, for example
        // "Could not run callback: timeout". It is attached as the cause only when it is a
        // Throwable.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run callback: " + error,
            error instanceof Throwable ? (Throwable)error : null);
      }
    } catch (Exception e) {
      // Failures while building or executing the call surface as a 500 with the cause attached.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not run callback", e);
    }
  }
}
