/*
 * Lets callers index into a collection or debug a pipeline through a profile alias instead of a
 * pipeline id. Each call resolves the alias for the collection to a pipeline id with the inherited
 * dereferencePipelineAlias. It then checks that id against the Accept-index-pipelines header and
 * forwards the call, arguments unchanged, to the IndexPipelineResource instance obtained from
 * Jersey's ResourceContext. An unknown alias gives 404, and an id the header does not accept gives
 * 412. The constructor also passes an injected IndexPipelineResource to the superclass.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollojj.client.resources.IndexProfileClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.component.CollectionComponent;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.AcceptResourceIdsHeader;
import com.ixsadex.apollojj.rest.ExpectsResourceIds;
import com.ixsadex.apollojj.rest.RequestParams;
import com.sun.jersey.api.core.ResourceContext;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@ServiceName("index-profiles")
@Path("/collections/{collection}/index-profiles")
public class IndexProfileResource extends AbstractProfileResource implements IndexProfileClientResource {

    /**
     * Jersey injects this context per request; both endpoints use it to fetch the Jersey-managed
     * IndexPipelineResource they forward to.
     */
    @Context
    private ResourceContext rc;

    @Inject
    public IndexProfileResource(CuratorServiceRegistryComponent serviceRegistry,
                                HistoryStore historyStore,
                                ConfigurationComponent config,
                                ServletContext context,
                                CollectionComponent collectionComponent,
                                IndexPipelineResource pipelineResource,
                                MetricRegistry metricRegistry,
                                ObjectMapper mapper) throws Exception {

        super(serviceRegistry, historyStore, config, context, collectionComponent,
                pipelineResource, metricRegistry, mapper, "/index-profiles");
    }

    @Override
    @POST
    @Path("{alias}/index")
    @Consumes({
        "application/vnd.ixsadex-document;qs=0.9", "application/json",
        "application/*", "text/*"
    })
    @Produces({
        "application/vnd.ixsadex-document;qs=0.9",
        "application/json",
    })
    @ExpectsResourceIds("index-pipelines")
    public List<PipelineDocument> index(@PathParam("collection") String collectionId,
                                        @PathParam("alias") String pipelineAlias,
                                        @HeaderParam("Accept-index-pipelines") @DefaultValue("*") AcceptResourceIdsHeader pipelineIds,
                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                        @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                        @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                        List<PipelineDocument> documents,
                                        @Context RequestParams params) throws RESTError, IOException {
        // Absent when the collection has no profile with this alias, which leads to the 404
        // branch.
        final Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

        if (pipelineId.isPresent()) {
            // The resolved id must be one the caller accepts; otherwise the call fails with 412
            // before any document is processed.
            if (pipelineIds.matches(pipelineId.get())) {
                IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
                // The arguments are passed by position and match the pipeline resource's order
                // (simulate, echo, bufferDocsForSolr), so reordering either signature silently
                // swaps flags.
                return pipelineResource.index(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, documents, params);
            } else {
                // PRECONDITION_FAILED tells the caller that the alias now points to a pipeline
                // outside the ids they listed in the header.
                throw new RESTError(Response.Status.PRECONDITION_FAILED, Errors.General, "Pipeline with id: '" + pipelineId.get() + "' was not given by Accept-index-pipelines");
            }
        } else {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: '" + pipelineAlias + "'");
        }
    }

    @Override
    @POST
    @Path("{alias}/debug")
    @Consumes({
        "application/vnd.ixsadex-document;qs=0.9", "application/json",
        "application/*", "text/*"
    })
    @Produces({
        "application/vnd.ixsadex-document;qs=0.9",
        "application/json"
    })
    @ExpectsResourceIds("index-pipelines")
    public IndexPipelineClientResource.IndexPipelineDebugResponse debug(@PathParam("collection") String collectionId,
                                            @PathParam("alias") String pipelineAlias,
                                            @HeaderParam("Accept-index-pipelines") @DefaultValue("*") AcceptResourceIdsHeader pipelineIds,
                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                            @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                            List<PipelineDocument> documents,
                                            @Context RequestParams params) throws RESTError, IOException {
        // Same alias resolution and header check as index; only the target method differs.
        final Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

        if (pipelineId.isPresent()) {
            if (pipelineIds.matches(pipelineId.get())) {
                IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
                // The debug target takes no echo flag, so only simulate and bufferDocsForSolr are
                // forwarded, in that order.
                return pipelineResource.debug(pipelineId.get(), collectionId, simulate, bufferDocsForSolr, documents, params);
            } else {
                throw new RESTError(Response.Status.PRECONDITION_FAILED, Errors.General, "Pipeline with id: '" + pipelineId.get() + "' was not given by Accept-index-pipelines");
            }
        } else {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: '" + pipelineAlias + "'");
        }
    }

}
