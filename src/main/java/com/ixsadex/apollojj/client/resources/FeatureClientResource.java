/*
 * JAX-RS client contract for the features service, exchanging JSON. A GET on /features returns
 * every FeatureSpec as a list. A GET on /features/{feature} returns a single FeatureSpec for the
 * name given in the path, and errors surface as RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.FeatureSpec;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/features")
@ServiceName("features")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface FeatureClientResource {

    @GET
    public List<FeatureSpec> listFeatures() throws RESTError;

    @GET
    @Path("{feature}")
    public FeatureSpec getFeature(@PathParam("feature") String feature) throws RESTError;
}
