package com.ixsadex.apollojj.rest;

import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

/**
 * Reads and writes JSON bodies with the project's ObjectMapper, so REST bodies use the same
 * mixins and modules as the stores and clients.
 */
@Provider
@Singleton
@Consumes( MediaType.APPLICATION_JSON )
@Produces( MediaType.APPLICATION_JSON )
public class ObjectMapperJaxRsProvider extends JacksonJsonProvider {
  public ObjectMapperJaxRsProvider() {
    super( ObjectMapperFactory.create() );
  }

  /**
   * A stream, such as a proxied Solr body, is left to Jersey's stream writer: Jackson only skips
   * the InputStream class itself.
   */
  @Override
  public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType ) {
    return !InputStream.class.isAssignableFrom( type ) && super.isWriteable( type, genericType, annotations, mediaType );
  }
}
