/*
 * Pairs one query request with an optional response and a total time. newRequest starts a pair
 * with no response. withResponse builds a new pair that reuses the same Request object with a
 * fresh Response and leaves this one unchanged. create is the JSON entry point and also sets
 * totalTime.
 */
package com.ixsadex.apollojj.pipeline.query;

import com.google.common.base.Optional;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class QueryRequestAndResponse {
    public final Request request;
    public final Optional<Response> response;
    public long totalTime;

    private QueryRequestAndResponse(
            Request req,
            Response resp
    ) {
        // Every pair must carry a request; a null response becomes an absent Optional.
        if (req == null)
            throw new IllegalStateException("Request cannot be null");
        this.request = req;
        this.response = Optional.fromNullable(resp);
    }

    public QueryRequestAndResponse withResponse(MultivaluedMap<String, String> headers, Object entity, long totalTime)
    {
        final Response resp = new Response(headers, entity);
        return create(request, resp, totalTime);
    }

    public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> queryParams, MultivaluedMap<String, String> headers, String httpMethod)
    {
        Request req = new Request(queryParams, headers, httpMethod);
        return new QueryRequestAndResponse(req, null);
    }

    @JsonCreator
    public static QueryRequestAndResponse create(
            @JsonProperty("request") Request req,
            @JsonProperty("response") Response resp,
            @JsonProperty("totalTime") long totalTime
                                                )
    {
        final QueryRequestAndResponse inst = new QueryRequestAndResponse(req, resp);
        // totalTime is set after construction because the private constructor takes only the
        // request and the response.
        inst.totalTime = totalTime;
        return inst;
    }
}
