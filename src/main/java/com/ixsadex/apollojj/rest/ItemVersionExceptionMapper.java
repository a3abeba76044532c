package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.component.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a write that a store refused for its version (a stale If-Match, or an item that already
 * exists) with 409.
 */
@Provider
public class ItemVersionExceptionMapper implements ExceptionMapper<ItemStoreException.ItemVersionException> {
  @Override
  public Response toResponse( ItemStoreException.ItemVersionException e ) {
    return new RESTError( Response.Status.CONFLICT, Errors.General, e.getMessage() ).toResponse();
  }
}
