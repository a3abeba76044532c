/*
 * Answers GET on the root path with the fixed string "ok" as JSON.
 */
package com.ixsadex.apollojj.resources;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("")
public class RootResource {

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public String ok() {
    return "ok";
  }

}
