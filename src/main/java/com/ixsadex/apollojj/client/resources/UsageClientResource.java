/*
 * Declares the JSON endpoints under /usage. They return usage metrics (with an optional local
 * flag), a UUID string, and the list of counter keys. They also read and increment a single
 * counter by key. The path constants feed the @Path annotations directly, so editing them moves
 * the endpoints.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.MetricValue;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/usage")
@ServiceName("usage")
public interface UsageClientResource {

    public static final String NAME = "usage";
    public static final String PATH = "/" + NAME;
    /**
     * These sub-paths build the method paths below. For example, getCounter is served at
     * /usage/counters/{key}.
     */
    public static final String ID_PATH = "/id";
    public static final String COUNTERS_PATH = "/counters";

    @GET
    @Produces({"application/json"})
    List<MetricValue> getUsageMetrics(@QueryParam("local") Boolean local) throws RESTError;

    @GET
    @Produces({"application/json"})
    @Path(ID_PATH)
    String getUUID() throws RESTError;

    @GET
    @Produces({"application/json"})
    @Path(COUNTERS_PATH)
    List<String> getCounters() throws RESTError;

    @GET
    @Produces({"application/json"})
    @Path(COUNTERS_PATH + "/{key}")
    Long getCounter(@PathParam("key") String key) throws RESTError;

    /**
     * The body is typed as Object, so any JSON value is accepted for the increment.
     */
    @PUT
    @Consumes({"application/json"})
    @Path(COUNTERS_PATH + "/{key}")
    void incrementCounter(@PathParam("key") String key, Object value) throws RESTError;
}
