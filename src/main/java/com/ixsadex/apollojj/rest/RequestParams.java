package com.ixsadex.apollojj.rest;

import com.sun.jersey.core.util.MultivaluedMapImpl;

/**
 * The query parameters of a request, injected into resource methods with
 * {@code @Context RequestParams} (see RequestParamsInjectableProvider). Client proxies send it
 * back out as query parameters.
 */
public class RequestParams extends MultivaluedMapImpl {
}
