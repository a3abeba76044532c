/*
 * Declares the JSON HTTP endpoints of the scheduler service under /scheduler. They cover two
 * areas: stored schedules and running jobs. Schedules can be created, read, replaced and deleted
 * by id, and listed or deleted in bulk by filtering on creator. Running jobs can be listed,
 * inspected and stopped, either one at a time or all at once. Every method reports failures as
 * RESTError.
 */
package com.ixsadex.apollojj.client.resources;

import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Schedule;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@ServiceName("scheduler")
@Path("/scheduler")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SchedulerClientResource {

    // The response is a generic map rather than a Schedule, so callers must read its keys by name.
    @POST
    @Path("schedules")
    Map<String, Object> addSchedule(Schedule schedule) throws RESTError;

    @PUT
    @Path("schedules/{id}")
    void updateSchedule(@PathParam("id") String scheduleId, Schedule schedule) throws RESTError;

    @DELETE
    @Path("schedules/{id}")
    void deleteSchedule(@PathParam("id") String scheduleId) throws RESTError;

    @GET
    @Path("schedules/{id}")
    Schedule getSchedule(@PathParam("id") String scheduleId) throws RESTError;

    // Both query parameters are optional, and an omitted one arrives as null. This DELETE shares
    // its path with getSchedules below, and only the HTTP verb decides which one runs.
    @DELETE
    @Path("schedules")
    List<String> deleteSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError;

    @GET
    @Path("schedules")
    List<Schedule> getSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError;

    @GET
    @Path("jobs")
    List<Map<String, Object>> getRunningJobs() throws RESTError;

    @DELETE
    @Path("jobs")
    List<String> stopRunningJobs() throws RESTError;

    @GET
    @Path("jobs/{id}")
    Map<String, Object> getRunningJob(@PathParam("id") String jobId) throws RESTError;

    @DELETE
    @Path("jobs/{id}")
    void stopRunningJob(@PathParam("id") String jobId) throws RESTError;
}
