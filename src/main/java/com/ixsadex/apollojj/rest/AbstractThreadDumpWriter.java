/*
 * Serializes a SystemClientResource.ThreadDump as a JAX-RS response body and leaves the concrete
 * format to subclasses through writeThreadDump. isWriteable accepts ThreadDump and any subtype of
 * it. getSize and writeTo both go through writeThreadDump, so each format is produced by a single
 * method.
 */
package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.client.resources.SystemClientResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

public abstract class AbstractThreadDumpWriter implements MessageBodyWriter<SystemClientResource.ThreadDump>
{
  @Override
  public boolean isWriteable( Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
  {
    return SystemClientResource.ThreadDump.class.isAssignableFrom( type );
  }

  @Override
  public long getSize( SystemClientResource.ThreadDump threadDump, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType )
  {
    if(threadDump == null) {
      return 0L;
    }

    // The size is found by rendering the whole dump into memory, so a response that asks for a
    // size renders the dump once here and again in writeTo.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( );

    writeThreadDump( threadDump, byteArrayOutputStream );

    return byteArrayOutputStream.size();
  }

  @Override
  public void writeTo( SystemClientResource.ThreadDump threadDump, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream ) throws IOException, WebApplicationException
  {
    // A null dump produces an empty body, which matches the zero size that getSize reports for it.
    if(threadDump != null) {
      writeThreadDump( threadDump, entityStream );
    }
  }

  protected abstract void writeThreadDump( SystemClientResource.ThreadDump threadDump, OutputStream entityStream );
}
