/*
 * Client contract for service introspection. listServices returns a map from String keys to
 * ResourceDescriptor, and its local flag defaults to false when absent, so it is never null.
 * getServiceInstance returns the descriptor for one service named in the path.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.sun.jersey.spi.resource.Singleton;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName("introspect")
@Path("/introspect")
public interface IntrospectionClientResource {

// --------------------------------------------------------- Public Methods

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue(value="false") Boolean local) throws RESTError;

    /**
     * The service name comes from the path, for example /introspect/history.
     */
    @GET
    @Path("{service}")
    @Produces(MediaType.APPLICATION_JSON)
    ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError;

}
