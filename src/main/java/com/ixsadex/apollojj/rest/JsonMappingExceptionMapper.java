package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.JsonMappingException;

/**
 * Answers a request body that cannot be mapped with 400: the RESTError that a model's constructor
 * threw while it was read (e.g. a stage config's invalid regex), or a JSON mapping error.
 */
@Provider
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {
  @Override
  public Response toResponse( JsonMappingException e ) {
    for ( Throwable cause = e.getCause(); cause != null; cause = cause.getCause() ) {
      if ( cause instanceof RESTError ) {
        return ( (RESTError) cause ).toResponse();
      }
    }
    return new RESTError( Response.Status.BAD_REQUEST, Errors.JsonMapping, e.getMessage() ).toResponse();
  }
}
