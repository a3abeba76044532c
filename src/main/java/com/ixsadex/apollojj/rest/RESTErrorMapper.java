package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a RESTError thrown by a resource method with its status and JSON body. Jersey wraps
 * whatever a resource method throws, checked or not, and looks the mapper up by the thrown class.
 */
@Provider
public class RESTErrorMapper implements ExceptionMapper<RESTError> {
  @Override
  public Response toResponse( RESTError error ) {
    return error.toResponse();
  }
}
