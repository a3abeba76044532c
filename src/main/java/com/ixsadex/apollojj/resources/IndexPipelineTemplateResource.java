/*
 * Serves a default index pipeline template over GET: a Pipeline holding a single Solr index stage
 * configuration filled with default values by a SchemaValidator built from the injected
 * ObjectMapper. A caller can choose the pipeline id; otherwise a random UUID is used.
 */
package com.ixsadex.apollojj.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Collections;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@ServiceName("index-pipeline-templates")
@Path("/pipeline-templates/index")
public class IndexPipelineTemplateResource extends CuratorRegisteredResource implements IndexPipelineTemplateClientResource {

    private final SchemaValidator schemaValidator;

    @Inject
    public IndexPipelineTemplateResource(CuratorServiceRegistryComponent serviceRegistry,
                                         HistoryStore historyStore,
                                         ConfigurationComponent config,
                                         ServletContext context,
                                         ObjectMapper mapper) throws Exception {
        super(serviceRegistry, historyStore, config, context);
        schemaValidator = new SchemaValidator(mapper);
    }


    @Override
    @GET
    @Path("default")
    @Produces("application/json")
    public Pipeline getDefaultTemplate(@QueryParam("id") String id) throws RESTError {
        // A missing or empty id gets a fresh random UUID string, so two calls without an id return
        // templates with different ids.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        // The template always has exactly one stage, made from SolrIndexStageConfig defaults, in
        // an immutable single-element list.
        return new Pipeline(id, Collections.singletonList(unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)));
    }


    /**
     * Any exception from building the default config, checked or not, is wrapped in a 500
     * RESTError with Errors.General; the message names the class and the cause is kept.
     */
    protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) throws RESTError {
        try {
            return schemaValidator.newDefaultStageConfig(clazz);
        } catch (Exception e) {
            throw new RESTError(
                    Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                    "Could not instantiate " + clazz.getName(), e
            );
        }
    }
}
