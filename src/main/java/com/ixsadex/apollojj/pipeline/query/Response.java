/*
 * Holds the headers and entity of a query response. The constructor puts the headers into a new
 * map, and create, used for JSON reading, restores only the headers and leaves the entity null.
 */
package com.ixsadex.apollojj.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Response
{
    public final MultivaluedMap<String, String> headers;
    public final Object initialEntity;

    public Response(MultivaluedMap<String, String> headers, Object entity)
    {
        this.headers = new MultivaluedMapImpl(headers);
        this.initialEntity = entity;
    }

    @JsonCreator
    public static Response create(@JsonProperty("headers") MultivaluedMapImpl headers)
    {
        return new Response(headers, null);
    }
}
