/*
 * Reads and writes the vendor pipeline-document media type by letting the injected Jackson mapper
 * bind PipelineDocument directly. Reading accepts one document or an array, always returns a list
 * and times the binding step. Writing serializes the whole list in one call and declares no length
 * in advance.
 */
package com.ixsadex.apollojj.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes lists of PipelineDocuments in the pipeline document JSON format.
 */
@Provider
@Consumes("application/vnd.ixsadex-document;qs=0.9")
@Produces("application/vnd.ixsadex-document;qs=0.9")
public class PipelineDocumentMessageBodyProvider extends AbstractPipelineDocumentMessageBodyReader implements MessageBodyWriter<List<PipelineDocument>> {

    private final ObjectMapper mapper;
    private final Timer pipelineDocTimer;

    @Inject
    public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
        this.mapper = mapper;
        this.pipelineDocTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.pipeline"));
    }

    @Override
    public boolean isMediaTypeCompatible(MediaType mediaType) {
        // Used by the inherited isReadable and by isWriteable, so reading and writing accept the
        // same media type.
        return mediaType.isCompatible(ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE);
    }

    @Override
    public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        JsonParser jsonParser = mapper.getJsonFactory().createJsonParser(entityStream);
        // The first token picks the shape; anything but an array or an object, including an empty
        // body, ends in an IOException.
        JsonToken firstToken = jsonParser.nextToken();
        Iterator<PipelineDocument> documents;
        if (JsonToken.START_ARRAY.equals(firstToken)) {
            // For arrays the timer covers only creating the iterator; the elements are bound when
            // Lists.newArrayList drains it at the end, outside the timed block.
            Timer.Context tc = pipelineDocTimer.time();
            try {
                documents = jsonParser.readValuesAs(PipelineDocument.class);
            } finally {
                tc.stop();
            }
        } else if (JsonToken.START_OBJECT.equals(firstToken)) {
            Timer.Context tc = pipelineDocTimer.time();
            try {
                PipelineDocument document = jsonParser.readValueAs(PipelineDocument.class);
                documents = Iterators.singletonIterator(document);
            } finally {
                tc.stop();
            }
        } else {
            throw new IOException("Expected JSON document or array of JSON document");
        }
        // Drains the iterator into a new list; a single object yields a one-element list.
        return Lists.newArrayList(documents);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // A raw, non-parameterized collection type returns false. The element class must accept
        // PipelineDocument, so List<PipelineDocument> and List<Object> qualify but List<String>
        // does not.
        if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType)genericType;
            Type retType = pt.getActualTypeArguments()[0];
            return isMediaTypeCompatible(mediaType) && ((Class)retType).isAssignableFrom(PipelineDocument.class);
        }
        return false;
    }

    @Override
    public long getSize(List<PipelineDocument> pipelineDocuments, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length is not known in advance, so no body size is
        // declared up front.
        return -1;
    }

    @Override
    public void writeTo(List<PipelineDocument> pipelineDocuments, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The list is written as one JSON array through the same mapper field used for reading.
        mapper.writeValue(entityStream, pipelineDocuments);
    }
}
