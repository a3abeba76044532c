package com.ixsadex.apollojj.rest;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Injects the current request's decoded query parameters as {@code @Context RequestParams}.
 */
@Provider
public class RequestParamsInjectableProvider extends AbstractHttpContextInjectable<RequestParams> implements InjectableProvider<Context, Type> {
  @Override
  public RequestParams getValue( HttpContext c ) {
    RequestParams params = new RequestParams();
    // Each key gets its own copy of the values, so changes to the result stay out of the request.
    for ( Map.Entry<String, List<String>> e : c.getRequest().getQueryParameters().entrySet() ) {
      params.put( e.getKey(), new ArrayList<String>( e.getValue() ) );
    }
    return params;
  }

  public ComponentScope getScope() {
    return ComponentScope.PerRequest;
  }

  public Injectable getInjectable( ComponentContext ic, Context context, Type type ) {
    if ( type.equals( RequestParams.class ) ) {
      return this;
    }
    return null;
  }
}
