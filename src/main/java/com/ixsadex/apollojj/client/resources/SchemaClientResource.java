/*
 * Declares the JSON schema endpoints of one collection under /collections/{collection}/schema, so
 * every method binds the collection path segment. The methods come in two parallel groups, plain
 * fields and dynamic fields. Each group can be listed, added, updated or deleted, and each also
 * has a .schema variant that returns the whole set as an ObjectType. The calls are independent and
 * need no particular order.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.DynamicField;
import com.ixsadex.apollojj.common.models.Field;
import com.ixsadex.apollojj.pipeline.schema.ObjectType;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@ServiceName("schema")
@Path("/collections/{collection}/schema")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SchemaClientResource {

    // "fields.schema" and "fields" are distinct literal paths. This one returns an ObjectType,
    // while GET on "fields" returns a List of Field.
    @GET
    @Path("fields.schema")
    ObjectType getSchema(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("dynamicfields.schema")
    ObjectType getDynamicSchema(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("fields")
    List<Field> getFields(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("dynamicfields")
    List<DynamicField> getDynamicFields(@PathParam("collection") String collection) throws RESTError;

    @POST
    @Path("fields")
    void addField(@PathParam("collection") String collection, Field field) throws RESTError;

    @POST
    @Path("dynamicfields")
    void addDynamicField(@PathParam("collection") String collection, DynamicField dynamicField) throws RESTError;

    // Unlike its neighbours, this method also declares a checked Exception, so callers must catch
    // or propagate Exception as well as RESTError.
    @DELETE
    @Path("fields/{field}")
    void deleteField(@PathParam("collection") String collection, @PathParam("field") String fieldName) throws RESTError, Exception;

    @DELETE
    @Path("dynamicfields/{field}")
    void deleteDynamicField(@PathParam("collection") String collection, @PathParam("field") String fieldName) throws RESTError;

    // The template variable here is named fieldName, while the delete paths use field. Each
    // @PathParam must name exactly the variable in its own template, or the value binds as null.
    @PUT
    @Path("fields/{fieldName}")
    void updateField(@PathParam("collection") String collection, @PathParam("fieldName") String fieldName, Field field) throws RESTError;

    @PUT
    @Path("dynamicfields/{fieldName}")
    void updateDynamicField(@PathParam("collection") String collection, @PathParam("fieldName") String fieldName, DynamicField field) throws RESTError;
}
