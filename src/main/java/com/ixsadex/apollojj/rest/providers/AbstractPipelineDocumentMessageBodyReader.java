/*
 * Decides for each reader that extends it whether a request body can be read as a list of pipeline
 * documents. The target must be a parameterized collection whose element type accepts
 * PipelineDocument, and the subclass judges the media type.
 */
package com.ixsadex.apollojj.rest.providers;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Base class for readers that produce a list of {@link PipelineDocument}s.
 */
public abstract class AbstractPipelineDocumentMessageBodyReader implements MessageBodyReader<List<PipelineDocument>> {

    @Override
    public final boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        if (Collection.class.isAssignableFrom(type)) {
            ParameterizedType pt = (ParameterizedType) genericType;
            Type retType = pt.getActualTypeArguments()[0];
            return isMediaTypeCompatible(mediaType) && ((Class) retType).isAssignableFrom(PipelineDocument.class);
        } else {
            return false;
        }
    }

    /**
     * Called only after the collection check passes, so each subclass limits itself to its own
     * family of media types.
     */
    public abstract boolean isMediaTypeCompatible(MediaType mediaType);
}
