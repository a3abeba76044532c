/*
 * Turns a non-JSON request body into pipeline documents by running it through the Tika parser
 * stage. The whole body is buffered into one document tagged with its content type. The injected
 * mapper is handed to a SchemaValidator, which supplies the TikaParserConfig. The stage writes its
 * output into a collector, while a private callback records the errors the stage reports. After
 * parsing, a recorded MimeTypeException becomes a 415 response; otherwise the collected documents
 * are returned.
 */
package com.ixsadex.apollojj.rest.providers;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.Stage;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.index.PipelineDocumentCollector;
import com.ixsadex.apollojj.pipeline.index.config.parse.TikaParserConfig;
import com.ixsadex.apollojj.pipeline.index.stages.parse.TikaParserStage;
import com.ixsadex.apollojj.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollojj.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.tika.mime.MimeTypeException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads text or binary documents using Tika.
 * Any application or text media type except JSON is accepted.
 */
@Provider
@Consumes({"application/*", "text/*"})
public class BinaryDocumentMessageReader extends AbstractPipelineDocumentMessageBodyReader {
    private final ObjectMapper mapper;

    @Inject
    public BinaryDocumentMessageReader(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public boolean isMediaTypeCompatible(MediaType mediaType) {
        return (mediaType.isCompatible(ExtraMediaTypes.APPLICATION_WILDCARD_TYPE) ||
                mediaType.isCompatible(ExtraMediaTypes.TEXT_WILDCARD_TYPE)) &&
                !mediaType.isCompatible(ExtraMediaTypes.APPLICATION_JSON_TYPE) &&
                !mediaType.isCompatible(ExtraMediaTypes.TEXT_JSON_TYPE);
    }

    // Stage callback that ignores status reports and completions and keeps only the exceptions
    // passed to onError, so readFrom can inspect them after the stage returns.
    private static class ErrorCollectingCallback implements StageCallback<PipelineDocument> {
        private final Collection<Exception> errors = new ArrayList<>();

        public Collection<Exception> getErrors() {
            return errors;
        }

        @Override
        public void report(PipelineDocument message, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
            //do nothing
        }

        @Override
        public void onComplete(PipelineDocument message, Stage stage, PipelineContext context, StageConfig stageConfig) {
            //do nothing
        }

        @Override
        public void onError(PipelineDocument message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception e) throws Exception {
            errors.add(e);
        }
    }

    @Override
    public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        PipelineDocumentCollector collector = new PipelineDocumentCollector();
        ErrorCollectingCallback callback = new ErrorCollectingCallback();
        try {
            // The document gets a random UUID as its id, and the request media type, parameters
            // included, is recorded under the Content-Type metadata key.
            PipelineDocument binaryDoc = new PipelineDocument(UUID.randomUUID().toString());
            binaryDoc.addMetadata(HttpHeaders.CONTENT_TYPE, mediaType.toString());
            byte[] entityBytes = IOUtils.toByteArray(entityStream);
            // An empty body is refused before parsing; this IOException is caught below and
            // rethrown as the cause of the generic Tika message.
            if (entityBytes.length == 0) {
                throw new IOException("Could not process empty content with Tika");
            }
            binaryDoc.setContent(entityBytes);
            SchemaValidator validator = new SchemaValidator(mapper);
            TikaParserConfig config = validator.newDefaultStageConfig(TikaParserConfig.class);
            config.addOriginalContent = false;
            TikaParserStage stage = new TikaParserStage();
            // Parsed output goes to the collector, and errors the stage hands to onError are
            // stored on the callback rather than thrown; anything the stage throws is wrapped into
            // an IOException.
            stage.process(binaryDoc, new PipelineContext(), config, collector, callback);
        } catch (Exception e) {
            throw new IOException("Could not process binary content with Tika", e);
        }
        // An unknown mime type is reported as an unsupported media type
        for (Exception e: callback.getErrors()) {
            // Only a MimeTypeException changes the outcome; other recorded errors are passed over,
            // and whatever the collector holds is still returned.
            if (e instanceof MimeTypeException){
                RESTError error = new RESTError(Response.Status.UNSUPPORTED_MEDIA_TYPE, Errors.WebApplication, e.getMessage());
                throw new WebApplicationException(error.toResponse());
            }
        }
        return collector.getDocuments();
    }
}
