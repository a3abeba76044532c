/*
 * Client-side JAX-RS contract for running documents through an index pipeline against a
 * collection. index posts a list of PipelineDocument and returns a document list. debug posts the
 * same input and returns an IndexPipelineDebugResponse, which pairs stage configurations with
 * per-stage output. Both methods accept the vendor document type at quality 0.9 alongside JSON and
 * any application or text type, and receive the request through RequestParams via @Context. Other
 * pipeline methods come from AbstractPipelineClientResource.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.rest.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The class-level path is the prefix for both methods here, giving
 * /index-pipelines/{id}/collections/{collection}/index or /debug.
 */
@ServiceName("index-pipelines")
@Path("/index-pipelines")
public interface IndexPipelineClientResource extends AbstractPipelineClientResource {

    /**
     * When absent, simulate, echo and bufferDocsForSolr all default to false, so a bare POST indexes
     * synchronously without echoing documents.
     */
    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON,"application/*","text/*"})
    @Produces({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON})
    public List<PipelineDocument> index(@PathParam("id") String id, @PathParam("collection") String collection,
                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                        @QueryParam("echo") @DefaultValue("false") Boolean echo,
                                        @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean asyncPipeline,
                                        List<PipelineDocument> docs,
                                        @Context RequestParams request
    ) throws RESTError, IOException;

    /**
     * Has no echo parameter, unlike index; the response carries the documents per stage instead.
     * As in index, the wire query parameter is named bufferDocsForSolr while the Java parameter is
     * asyncPipeline, so callers must send the wire name.
     */
    @POST
    @Path("{id}/collections/{collection}/debug")
    @Consumes({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON,"application/*","text/*"})
    @Produces({"application/vnd.ixsadex-document;qs=0.9",MediaType.APPLICATION_JSON})
    public IndexPipelineDebugResponse debug(@PathParam("id") String id, @PathParam("collection") String collection,
                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                            @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean asyncPipeline,
                                            List<PipelineDocument> docs,
                                            @Context RequestParams request
    ) throws RESTError, IOException;

    /**
     * With NON_EMPTY inclusion, Jackson leaves out fields that are null or empty; a response whose
     * output list is empty therefore serializes without an output key.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public class IndexPipelineDebugResponse {
        /**
         * Configurations of the stages reported in this response.
         */
        public List<StageConfig> stages;
        /**
         * One StageAndDocs entry per reported stage, carrying what that stage produced.
         */
        public List<StageAndDocs> output;
    }

    /**
     * Per-stage result, identified by stageType and stageId, with a free-form context map, an
     * error string and the documents for that stage.
     */
    public class StageAndDocs {
        public String stageType;
        public String stageId;
        public Map<String,Object> context;
        public String error;
        /**
         * Initialized to an empty list, so a freshly constructed instance never has a null docs
         * field.
         */
        public List<PipelineDocument> docs = new ArrayList<PipelineDocument>();
    }
}
