/*
 * Declares the JSON endpoints under /signals. One posts a list of Signal objects to a named
 * collection, with pipeline, commit and async options. The other is a change callback that
 * receives a Feature.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Feature;
import com.ixsadex.apollojj.common.models.Signal;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@ServiceName("signals")
@Path("/signals")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SignalClientResource {

    // commit is a primitive boolean, so an omitted parameter becomes false. async defaults to
    // false through @DefaultValue, and pipeline is null when omitted.
    @POST
    @Path("{collection}")
    void createSignals(@PathParam("collection") String collection, @QueryParam("pipeline") String pipeline,
                            @QueryParam("commit") boolean commit, @QueryParam("async") @DefaultValue("false") Boolean async,
                            List<Signal> signals) throws RESTError;

    // JAX-RS prefers literal path segments over templates, so POST /signals/_changed reaches this
    // method rather than createSignals.
    @POST
    @Path("_changed")
    void changeCallback(Feature feature) throws RESTError;
}
