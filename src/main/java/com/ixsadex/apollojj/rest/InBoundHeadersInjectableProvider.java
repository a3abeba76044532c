/*
 * Lets Jersey inject InBoundHeaders into @Context parameters and fields. getInjectable accepts
 * only that exact type and otherwise returns null, so other providers can answer. On each request,
 * getValue copies the request headers into a fresh InBoundHeaders.
 */
package com.ixsadex.apollojj.rest;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class InBoundHeadersInjectableProvider extends AbstractHttpContextInjectable<InBoundHeaders> implements InjectableProvider<Context, Type> {
  @Override
  public InBoundHeaders getValue( HttpContext c) {
    InBoundHeaders headers = new InBoundHeaders();
    headers.putAll( c.getRequest().getRequestHeaders() );
    return headers;
  }

  public ComponentScope getScope() {
    // Per-request scope, because the value depends on the current request's headers.
    return ComponentScope.PerRequest;
  }

  public Injectable getInjectable( ComponentContext ic, Context context, Type type) {
    if ( type.equals( InBoundHeaders.class ) ){
      return this;
    }
    return null;
  }
}
