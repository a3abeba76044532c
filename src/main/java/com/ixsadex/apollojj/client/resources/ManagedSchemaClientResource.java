/*
 * Exposes a single JSON callback, POST /dynamicSchema/_changed, which takes a Feature in the
 * request body. It returns nothing and reports failure only through RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Feature;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("dynamicSchema")
@Path("/dynamicSchema")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface ManagedSchemaClientResource {

    @POST
    @Path("_changed")
    @Consumes({MediaType.APPLICATION_JSON})
    public void changeCallback(Feature feature) throws RESTError;

}
