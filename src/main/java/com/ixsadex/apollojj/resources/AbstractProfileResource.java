/*
 * Keeps, per collection, a map from pipeline aliases to pipeline ids, stored as a Profiles item in
 * a Curator-backed ItemStore at profileStorePath. init, run through @WhenReady, must happen before
 * any endpoint is used: it creates the store and supplies the collection client. Each endpoint
 * first resolves the collection through that client, then reads the Profiles item and either
 * answers from it or writes it back changed, passing the version it read. dereferencePipelineAlias
 * resolves an alias through the CollectionComponent instead of the client.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollojj.client.resources.AbstractProfileClientResource;
import com.ixsadex.apollojj.client.resources.CollectionClientResource;
import com.ixsadex.apollojj.common.error.CollectionErrors;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.component.ItemStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.store.ItemReaders;
import com.ixsadex.apollojj.store.ItemWriters;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractProfileResource extends CuratorRegisteredResource implements AbstractProfileClientResource {
  private final AbstractPipelineResource pipelineResource;

  private final MetricRegistry metricRegistry;

  private final ObjectMapper mapper;

  private final CollectionComponent collectionComponent;

  private final String profileStorePath;

  /**
   * Stays null until init runs; getCollectionResource turns that into a 503.
   */
  private CollectionClientResource collectionResource;

  /**
   * Created in init; null before then.
   */
  private ItemStore<Profiles> profileStore;

  /**
   * Stored form of one collection's profiles, read and written as JSON through the mapper.
   */
  public static class Profiles {
    public final Map<String, String> pipelines = new HashMap<>();

    @JsonCreator
    public Profiles(@JsonProperty("pipelines") Map<String, String> pipelines) {
      // A null or absent pipelines property leaves an empty map. Entries are copied into a
      // HashMap, so even an immutable map passed in, as addProfile does, can later be changed with
      // put and remove.
      if (pipelines != null) {
        this.pipelines.putAll(pipelines);
      }
    }
  }

  public AbstractProfileResource(final CuratorServiceRegistryComponent serviceRegistry,
                                 final HistoryStore historyStore,
                                 final ConfigurationComponent config,
                                 final ServletContext context,
                                 final CollectionComponent collectionComponent,
                                 final AbstractPipelineResource pipelineResource,
                                 final MetricRegistry metricRegistry,
                                 final ObjectMapper mapper,
                                 final String profileStorePath) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.collectionComponent = collectionComponent;
    this.pipelineResource = pipelineResource;
    this.metricRegistry = metricRegistry;
    this.mapper = mapper;
    this.profileStorePath = profileStorePath;
  }

  /**
   * The store is built and then initialised with the same CuratorComponent before the collection
   * client is set.
   */
  @WhenReady
  public void init(final CuratorComponent curatorComponent, CollectionClientResource collectionClientResource) {
    profileStore = new ItemStore<>(curatorComponent,
        metricRegistry,
        profileStorePath,
        ItemReaders.newJacksonReader(mapper, Profiles.class),
        ItemWriters.newJacksonWriter(mapper, Profiles.class));
    profileStore.init(curatorComponent);
    collectionResource = collectionClientResource;
  }

  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, String> listProfiles(@PathParam("collection") final String collectionId) throws RESTError, IOException {
    Collection collection = getCollectionResource().getCollection(collectionId);
    // Profiles are looked up by the id of the collection the client returns.
    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // Returns the stored map itself; a collection with no Profiles item gives an empty map
      // rather than 404.
      return profile.get().pipelines;
    }

    return Collections.emptyMap();
  }

  @Override
  @GET
  @Path("{alias}")
  @Produces(MediaType.APPLICATION_JSON)
  public String getProfile(@PathParam("collection") final String collectionId, @PathParam("alias") final String pipelineAlias) throws RESTError, IOException {
    Collection collection = getCollectionResource().getCollection(collectionId);
    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    // An unknown alias and a collection with no profiles both give 404 with the same message.
    if (profile.isPresent()) {
      String pipelineId = profile.get().pipelines.get(pipelineAlias);
      if (pipelineId == null) {
        throw new RESTError(ClientResponse.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown pipeline alias " + pipelineAlias);
      }

      return pipelineId;
    } else {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown pipeline alias " + pipelineAlias);
    }
  }

  @Override
  @PUT
  @Path("{alias}")
  @Consumes(MediaType.APPLICATION_JSON)
  public void addProfile(@PathParam("collection") final String collectionId, @PathParam("alias") final String pipelineAlias, String pipelineId) throws RESTError, IOException {
    Collection collection = getCollectionResource().getCollection(collectionId);
    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    // Existing profiles are changed in place and written back with the version just read; a
    // collection's first alias is written as a new item with version 0.
    if (profile.isPresent()) {
      profile.get().pipelines.put(pipelineAlias, pipelineId);
      profileStore.putItem(collectionId, profile.get(), profile.version());
    } else {
      Profiles newProfile = new Profiles(Collections.singletonMap(pipelineAlias, pipelineId));
      profileStore.putItem(collectionId, newProfile, 0);
    }
  }

  @Override
  @DELETE
  @Path("{alias}")
  public void removeProfile(@PathParam("collection") String collectionId, @PathParam("alias") String pipelineAlias) throws RESTError, IOException {
    Collection collection = getCollectionResource().getCollection(collectionId);
    ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collection.id);
    if (profile.isPresent()) {
      // Removing an alias that isn't present still writes the item back unchanged; only a
      // collection without profiles gives 404.
      profile.get().pipelines.remove(pipelineAlias);
      profileStore.putItem(collectionId, profile.get(), profile.version());
    } else {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown pipeline alias " + pipelineAlias);
    }
  }

  /**
   * Gives 503 until init has set the collection client.
   */
  protected CollectionClientResource getCollectionResource() throws RESTError {
    if (collectionResource == null) {
      throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General, "The Collection service is not yet available");
    } else {
      return collectionResource;
    }
  }

  /**
   * Returns absent when the collection has no profiles or the alias is not mapped. A collection
   * that CollectionComponent doesn't return gives 404, and an IOException from it becomes a 500.
   * The store lookup here is keyed on the collectionId argument.
   */
  protected Optional<String> dereferencePipelineAlias(String collectionId, String pipelineAlias) throws RESTError {
    Optional<Collection> collection;
    try {
      collection = collectionComponent.getCollection(collectionId);
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.Unknown, "Could not read Collection " + collectionId + " from cache");
    }

    if (collection.isPresent()) {
      ItemReadStore.ItemAndVersion<Profiles> profile = profileStore.getItem(collectionId);
      if (profile.isPresent()) {
        String pipelineId = profile.get().pipelines.get(pipelineAlias);
        return Optional.fromNullable(pipelineId);
      } else {
        return Optional.absent();
      }
    } else {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
    }
  }
}
