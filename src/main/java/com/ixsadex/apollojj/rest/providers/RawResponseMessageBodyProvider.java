/*
 * Passes raw response bodies through without buffering them. Reading wraps the entity stream in a
 * RawResponse, together with the request's media type and charset when present. Writing copies the
 * RawResponse's own content type into the headers, then lets it write itself to the output stream.
 */
package com.ixsadex.apollojj.rest.providers;

import com.google.common.base.Optional;
import com.ixsadex.apollojj.solr.response.RawResponse;
import com.ixsadex.apollojj.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Provider for reading/writing {@link RawResponse}s
 */
@Provider
@Produces({"application/*", "text/*"})
@Consumes({"application/*", "text/*"})
public class RawResponseMessageBodyProvider implements MessageBodyReader<WriteableResponse>, MessageBodyWriter<RawResponse> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return WriteableResponse.class.isAssignableFrom(type);
    }

    @Override
    public WriteableResponse readFrom(Class<WriteableResponse> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        //Don't read the bytes
        if (mediaType != null){
            // A charset parameter, as in text/plain;charset=UTF-8, yields Optional.of(UTF-8);
            // Charset.forName throws for an unknown or malformed name.
            String charset = mediaType.getParameters().get("charset");
            if (charset != null) {
                return RawResponse.create(entityStream, Optional.of(mediaType), Optional.of(Charset.forName(charset)));
            } else {
                return RawResponse.create(entityStream, Optional.of(mediaType), Optional.<Charset>absent());
            }
        } else {
            return RawResponse.create(entityStream, Optional.<MediaType>absent(), Optional.<Charset>absent());
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return RawResponse.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(RawResponse rawResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 declares the length unknown to the JAX-RS runtime.
        return -1;
    }

    @Override
    public void writeTo(RawResponse rawResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // When the response carries its own content type, putSingle replaces the negotiated
        // Content-Type header with it; otherwise the negotiated type stays.
        if (rawResponse.getContentType().isPresent()){
            httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, rawResponse.getContentType().get());
        }
        rawResponse.write(entityStream);
    }
}
