/*
 * Runs on each Jersey response and rewrites Content-Type so that it always carries a charset
 * parameter. UTF-8 is added when no charset is present, and responses without a media type pass
 * through unchanged.
 */
package com.ixsadex.apollojj.rest;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Ensures that all responses that include a media type have,
 * at minimum, a charset=UTF-8.
 */
public class CharsetResponseFilter implements ContainerResponseFilter {
  @Override
  public ContainerResponse filter(ContainerRequest containerRequest, ContainerResponse containerResponse) {
    MediaType mediaType = containerResponse.getMediaType();
    if (mediaType == null) {
      return containerResponse;
    }

    Map<String, String> mediaTypeParams;
    if(mediaType.getParameters() == null) {
      mediaTypeParams = new HashMap<String, String>();
      mediaTypeParams.put("charset", "UTF-8");
    } else  {
      // The parameters are copied because MediaType exposes them as a read-only map. An existing
      // charset is kept, so text/plain;charset=ISO-8859-1 stays as it is, while application/json
      // becomes application/json;charset=UTF-8.
      mediaTypeParams = new HashMap<String, String>(mediaType.getParameters());
      if(!mediaTypeParams.containsKey("charset")) {
        mediaTypeParams.put("charset", "UTF-8");
      }
    }
    MediaType newMediaType = new MediaType(mediaType.getType(),
             mediaType.getSubtype(),
             mediaTypeParams);
    // putSingle replaces any Content-Type value already set instead of adding a second one.
    containerResponse.getHttpHeaders().putSingle(HttpHeaders.CONTENT_TYPE, newMediaType.toString());
    return containerResponse;
  }
}
