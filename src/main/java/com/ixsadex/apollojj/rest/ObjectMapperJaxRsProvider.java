package com.ixsadex.apollojj.rest;

import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.rest.mixins.CollectionMixin;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes JSON bodies with the project's ObjectMapper, so REST bodies use the same
 * mixins and modules as the stores and clients, plus the REST mixins: a collection's features are
 * served by their own endpoints, not in the collection.
 */
@Provider
@Singleton
@Consumes( MediaType.APPLICATION_JSON )
@Produces( MediaType.APPLICATION_JSON )
public class ObjectMapperJaxRsProvider extends JacksonJsonProvider {
  public ObjectMapperJaxRsProvider() {
    super( restMapper() );
  }

  private static ObjectMapper restMapper() {
    ObjectMapper mapper = ObjectMapperFactory.create();
    ObjectMapperFactory.addMixIn( mapper, Collection.class, CollectionMixin.class );
    return mapper;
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
