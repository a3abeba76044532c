/*
 * Serves REST endpoints to list, read, create, replace, delete and refresh pipelines held in a
 * PipelineStore. Writes validate every stage configuration first, then store the pipeline and
 * re-read it through getPipeline, which sets an ETag from the stored version. Delete and refresh
 * also act on the running Camel pipelines after the stored pipeline has been found. The servlet
 * response is injected per request and is needed by getPipeline to add that header.
 */
package com.ixsadex.apollojj.resources;

import com.ixsadex.apollojj.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.component.ItemReadStore;
import com.ixsadex.apollojj.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.PipelineErrors;
import com.ixsadex.apollojj.pipeline.PipelineStore;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.IfMatchHeader;
import com.ixsadex.apollojj.rest.Stateful;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collection;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractPipelineResource extends CuratorRegisteredResource implements AbstractPipelineClientResource {
  private final AbstractCamelPipeline camel;

  protected final PipelineStore store;

  protected final SchemaValidator validator;

  /**
   * Injected by JAX-RS; getPipeline writes the ETag header into it.
   */
  @Context
  private HttpServletResponse response;

  public AbstractPipelineResource(final AbstractCamelPipeline camel,
                                  final PipelineStore store,
                                  final CuratorServiceRegistryComponent serviceRegistry,
                                  final HistoryStore historyStore,
                                  final ConfigurationComponent config,
                                  final ObjectMapper mapper,
                                  final ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.camel = camel;
    this.store = store;
    // The validator is built here from the given mapper, one per resource instance.
    this.validator = new SchemaValidator(mapper);
  }

  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Pipeline> listPipelines() throws RESTError {
    return store.getItems();
  }

  @Override
  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline getPipeline(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = store.getItem(id);

    if (pipeline.isPresent()) {
      // Weak entity tag holding the store version, e.g. version 3 becomes W/"3"; clients send it
      // back in If-Match for update and delete.
      EntityTag t = new EntityTag(Integer.toString(pipeline.version()), true);
      response.addHeader("ETag", t.toString());
      return pipeline.get();
    } else {
      throw new RESTError(ClientResponse.Status.NOT_FOUND, PipelineErrors.UnknownPipeline, "Pipeline '" + id + "' does not exist");
    }
  }

  @Override
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline createPipeline(Pipeline pipeline) throws RESTError {
    // A missing id is replaced with a random UUID, so every created pipeline has an id to store
    // under.
    if (!pipeline.id.isPresent()) {
      pipeline = pipeline.newId(UUID.randomUUID().toString());
    }
    // Any exception from validateStageConfig ends the request before the store is written.
    for (StageConfig stageConfig : pipeline.getStages()) {
      validator.validateStageConfig(stageConfig);
    }

    store.putItem(pipeline.id.get(), pipeline, -99, true);
    // Re-reading returns the stored form and sets the ETag header on this response.
    return getPipeline(pipeline.getId());
  }

  @Override
  @DELETE
  @Path("{id}")
  public void deletePipeline(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
    // Fetching first gives 404 for an unknown id and yields the pipeline object that Camel needs
    // in order to remove it.
    Pipeline pipeline = getPipeline(id);

    // With no If-Match header the default "-1" is used; Camel removal happens only after the store
    // delete returns true, and a false result is reported as a 500.
    if (store.deleteItem(id, ifMatch.toInt())) {
      try {
        camel.removePipeline(pipeline);
      } catch (Exception e) {
        throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, "Pipeline could not be stopped", e);
      }
    } else {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, PipelineErrors.Unknown, "Pipeline was not deleted");
    }
  }

  @Override
  @PUT
  @Path("{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline createOrUpdatePipeline(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, Pipeline pipeline) throws RESTError {

    // A payload id that differs from the path id is a 400; otherwise the path id is set on the
    // pipeline, which also covers payloads with no id.
    if (pipeline.id.isPresent() && !pipeline.id.get().equals(id)) {
      throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "ID in JSON payload must match ID in URI path");
    } else {
      pipeline = pipeline.newId(id);
    }

    for (StageConfig stageConfig : pipeline.getStages()) {
      validator.validateStageConfig(stageConfig);
    }

    // Passes the If-Match version to the store, whereas create passes fixed values.
    store.putItem(id, pipeline, ifMatch.toInt());
    return getPipeline(pipeline.getId());
  }

  @Override
  @PUT
  @Path("{id}/refresh")
  @Stateful(collectAll = true)
  public void refreshPipeline(@PathParam("id") String id) throws RESTError {
    // Refresh acts on the stored definition; an unknown id gives 404 before Camel is touched, and
    // Camel failures become a 500 with PipelineInitError.
    Pipeline pipeline = getPipeline(id);

    try {
      camel.refreshPipeline(pipeline);
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineInitError, "Pipeline could not be refreshed", e);
    }
  }
}
