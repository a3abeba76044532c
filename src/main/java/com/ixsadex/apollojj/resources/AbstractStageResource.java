/*
 * Exposes REST endpoints for the stage configurations of a Camel pipeline: a schema for each stage
 * type, and create, read, update and delete of stage instances. Schema requests read the stage
 * types and their config classes from the pipeline and turn each class into an ObjectType through
 * SchemaGenerator. Instance requests go through the StageConfigStore, which keeps a version per
 * item. Reads publish that version as an ETag, and writes pass the client's If-Match value back to
 * the store. Every write validates the config against its schema first, then answers by re-reading
 * the stored instance, so the reply carries the new version.
 */
package com.ixsadex.apollojj.resources;

import com.ixsadex.apollojj.client.resources.AbstractStageClientResource;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollojj.pipeline.PipelineErrors;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.StageConfigStore;
import com.ixsadex.apollojj.pipeline.StageRef;
import com.ixsadex.apollojj.pipeline.schema.ObjectType;
import com.ixsadex.apollojj.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractStageResource extends CuratorRegisteredResource implements AbstractStageClientResource {
  protected final AbstractCamelPipeline<?, ?, ?> camel;
  protected final StageConfigStore store;
  /**
   * Used both to build the SchemaValidator and to re-create a StageConfig with a new id in the PUT
   * and POST handlers.
   */
  protected final ObjectMapper mapper;
  protected final SchemaValidator validator;
  /**
   * Injected by the JAX-RS runtime; getStageInstance writes the ETag header to it, so every write
   * handler that ends by calling getStageInstance also returns an ETag.
   */
  @Context
  private HttpServletResponse response;

  protected AbstractStageResource(final AbstractCamelPipeline camel,
                                  final StageConfigStore store,
                                  final CuratorServiceRegistryComponent serviceRegistry,
                                  final HistoryStore historyStore,
                                  final ConfigurationComponent config,
                                  ObjectMapper mapper,
                                  ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.camel = camel;
    this.store = store;
    this.mapper = mapper;
    this.validator = new SchemaValidator(mapper);
  }

  @Override
  @GET
  @Path("schema")
  @Produces({MediaType.APPLICATION_JSON})
  public Map<String, ObjectType> listStageSchemas() throws RESTError {
    // A LinkedHashMap keeps the JSON output in the same order as camel.getStageTypes().
    Map<String, ObjectType> schemas = new LinkedHashMap<>();
    for (String type : camel.getStageTypes()) {
      schemas.put(type, SchemaGenerator.processObject(camel.getStageConfigForType(type)));
    }
    return schemas;
  }

  @Override
  @GET
  @Path("schema/{type}")
  @Produces({MediaType.APPLICATION_JSON})
  public ObjectType getStageSchema(@PathParam("type") String type) throws RESTError {
    Class<? extends StageConfig> clazz = camel.getStageConfigForType(type);
    // An unknown type yields 404 here rather than reaching SchemaGenerator with a null class.
    if (clazz == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "No such stage type");
    }
    return SchemaGenerator.processObject(camel.getStageConfigForType(type));
  }

  @Override
  @GET
  @Path("instances")
  @Produces({MediaType.APPLICATION_JSON})
  public Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError {
    Collection<StageConfig> stages;

    // A missing or empty type query lists every stored instance regardless of type.
    if (type == null || type.isEmpty()) {
      stages = store.getItems();
    } else {
      stages = store.getStageConfigsForType(type);
      // An empty result is reported as an unknown stage type, so a type that has no instances also
      // gets 404 rather than an empty list.
      if (stages.isEmpty()) {
        throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStageType);
      }
    }
    return stages;
  }

  @Override
  @GET
  @Path("instances/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig getStageInstance(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<StageConfig> stage = this.store.getItem(id);
    if (stage.isPresent()) {
      // The ETag is weak and holds the store version, e.g. version 3 gives the header W/"3";
      // clients send it back in If-Match on PUT or DELETE.
      EntityTag t = new EntityTag(Integer.toString(stage.version()), true);
      response.addHeader(HttpHeaders.ETAG, t.toString());
      return stage.get();
    } else {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "AbstractStage '" + id + "' does not exist");
    }
  }

  @Override
  @DELETE
  @Path("instances/{id}")
  public void deleteStageInstance(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
    // Checking existence first gives a clear 404 before any versioned delete is attempted.
    if (!this.store.hasItem(id)) {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "AbstractStage '" + id + "' does not exist");
    }
    // When the client sends no If-Match header, the default "-1" is parsed and passed to the store
    // as the expected version.
    boolean result = store.deleteItem(id, ifMatch.toInt());
    if (!result) {
      // false means the stage was gone by the time of the delete
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "AbstractStage '" + id + "' does not exist");
    }
  }

  @Override
  @PUT
  @Path("instances/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig createOrUpdateStageInstance(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch, StageConfig stage) throws RESTError {
    // Checks run in order: an id in the body must equal the URL id, then the URL id must be
    // non-null, and only a body without an id is given the URL id.
    if (stage.getId() != null && stage.getId().isPresent() && !stage.getId().get().equals(id)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID in entity does not match ID in URL");
    } else if (id == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID must not be null");
    } else if (stage.getId() == null || !stage.getId().isPresent()) {
      try {
        // StageConfig.newId uses the mapper to produce a config carrying the URL id, which
        // replaces the request body from here on.
        stage = StageConfig.newId(mapper, stage, id);
      } catch (IOException e) {
        log.error("Problem setting error on StageConfig: ", e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown, "Error setting ID on StageConfig");
      }
    }
    // validate the config against the schema
    validator.validateStageConfig(stage);

    // The write happens only after validation and carries the client's expected version, so a
    // config that fails validation is never stored.
    store.putItem(id, stage, ifMatch.toInt());

    // Re-reading returns the stored form and sets the ETag to the version produced by this write.
    return getStageInstance(stage.getId().get());
  }


  @Override
  @POST
  @Path("instances")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({MediaType.APPLICATION_JSON})
  public StageConfig createStage(StageConfig stageConfig) throws RESTError {
    // When the body has no id, a random UUID becomes its id; an id supplied in the body is kept as
    // given.
    if (stageConfig.getId() == null || !stageConfig.getId().isPresent()) {
      try {
        stageConfig = StageConfig.newId(mapper, stageConfig, UUID.randomUUID().toString());
      } catch (IOException e) {
        log.error("Problem setting error on StageConfig: ", e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown, "Error setting ID on StageConfig");
      }
    }
    // validate the config against the schema
    validator.validateStageConfig(stageConfig);

    // Unlike PUT, the expected version here is a fixed value rather than taken from a request
    // header.
    store.putItem(stageConfig.getId().get(), stageConfig, -99, true);

    return getStageInstance(stageConfig.getId().get());
  }

  /**
   * Resolves a StageRef through the pipeline and turns an UnknownStageException into a 404 that
   * names the reference.
   */
  protected StageConfig dereference(StageRef stageRef) throws RESTError {
    try {
      return this.camel.dereference(stageRef);
    } catch (AbstractCamelPipeline.UnknownStageException e) {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownStage, "Could not find stageConfig referenced by '" + stageRef + "'. Make sure the id field refers to a valid stage instance.");
    }
  }


}
