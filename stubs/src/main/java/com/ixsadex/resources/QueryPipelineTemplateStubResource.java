package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.pipeline.Pipeline;
import com.ixsadex.apollojj.pipeline.query.config.SolrQueryStageConfig;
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
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN: this resource stands in for the query pipeline templates service of the larger
 * product, which this project does not contain. CollectionManager takes a new collection's default
 * query pipeline from it (client/resources/QueryPipelineTemplateClientResource). Like the index
 * template (resources/IndexPipelineTemplateResource), the template is built fresh and not stored:
 * one default Solr query stage.
 */
@Singleton
@ServiceName("query-pipeline-templates")
@Path("/pipeline-templates/query")
public class QueryPipelineTemplateStubResource extends CuratorRegisteredResource {

  private final SchemaValidator schemaValidator;

  @Inject
  public QueryPipelineTemplateStubResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                           ConfigurationComponent config, ServletContext context,
                                           ObjectMapper mapper) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    schemaValidator = new SchemaValidator(mapper);
  }

  @GET
  @Path("search-defaults")
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline getSearchDefaultsTemplate(@QueryParam("id") String id) throws Exception {
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
    }
    return new Pipeline(id, Collections.singletonList(schemaValidator.newDefaultStageConfig(SolrQueryStageConfig.class)));
  }
}
