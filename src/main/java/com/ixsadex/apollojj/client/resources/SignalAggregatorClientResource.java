/*
 * Declares the JSON endpoints of the aggregator under /aggregator, in two groups. Aggregation jobs
 * can be run, listed, inspected and stopped, either across all collections or per collection.
 * Stored aggregation definitions can be created, listed, read, replaced and deleted by id. The
 * nested JobList is the body returned by listAllJobs. It implements Combinable, so several JobList
 * results can be merged into one by concatenating their per-key lists.
 */
package com.ixsadex.apollojj.client.resources;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollojj.common.Combinable;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.AggregationType;

import java.net.URISyntaxException;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@ServiceName("aggregator")
@Path("/aggregator")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface SignalAggregatorClientResource {

    // The result is a three-level nested map of String keys with Object values at the innermost
    // level.
    @GET
    public Map<String, Map<String, Map<String, Object>>> getWorkerStatus() throws RESTError;

    @DELETE
    @Path("jobs")
    void stopAllJobs() throws RESTError;

    @GET
    @Path("jobs")
    @Produces({"application/json"})
    JobList listAllJobs() throws RESTError, URISyntaxException;

    // This variant posts the AggregationType definition in the body, while execDefinedAggregation
    // names a stored one by id. The time, rows and sync parameters arrive as raw strings, or null
    // if omitted. The UriInfo argument is injected by the JAX-RS runtime through @Context rather
    // than read from the request body.
    @POST
    @Path("jobs/{collection}")
    public Map<String, Object> execUndefinedAggregation(@PathParam("collection") String collection,
                                                        @QueryParam("time") String time,
                                                        @QueryParam("rows") String rows,
                                                        @QueryParam("sync") String sync,
                                                        AggregationType submitBody,
                                                        @Context UriInfo uri) throws RESTError;

    @GET
    @Path("jobs/{collection}")
    @Produces({"application/json"})
    List<String> listJobs(@PathParam("collection") String collection) throws RESTError;

    @POST
    @Path("jobs/{collection}/{id}")
    public Map<String, Object> execDefinedAggregation(@PathParam("collection") String collection,
                                                      @PathParam("id") String id,
                                                      @QueryParam("time") String time,
                                                      @QueryParam("rows") String rows,
                                                      @QueryParam("sync") String sync,
                                                      @Context UriInfo uri) throws RESTError;

    // This DELETE shares its path with listJobs and the POST above, and only the HTTP verb selects
    // the method.
    @DELETE
    @Path("jobs/{collection}")
    void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("jobs/{collection}/{id}")
    Map<String, Object> getJobStatus(@PathParam("collection") String collection, @PathParam("id") String id) throws RESTError;

    @DELETE
    @Path("jobs/{collection}/{id}")
    void stopJob(@PathParam("collection") String collection, @PathParam("id") String id) throws RESTError;

    @POST
    @Path("aggregations")
    void postAggregation(AggregationType aggregationType) throws RESTError;

    @GET
    @Path("aggregations")
    List<String> listAggregations() throws RESTError;

    @GET
    @Path("aggregations/{id}")
    AggregationType getAggregation(@PathParam("id") String id) throws RESTError;

    @DELETE
    @Path("aggregations/{id}")
    void deleteAggregation(@PathParam("id") String id) throws RESTError;

    @PUT
    @Path("aggregations/{id}")
    void updateAggregation(@PathParam("id") String id, AggregationType body) throws RESTError;

    // Unknown JSON properties are skipped during deserialization, so extra fields in a response do
    // not make parsing fail.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JobList implements Combinable<JobList> {

        /**
         * combine reads this map and the other JobList's map without a null check, so merging
         * requires both to be non-null.
         */
        final Map<String, List<String>> activeJobs;

        /**
         * Jackson builds instances through this constructor, binding the activeJobs JSON property.
         * The given map is stored as is, without a copy.
         */
        @JsonCreator
        public JobList(@JsonProperty("activeJobs") Map<String, List<String>> activeJobs) {
            this.activeJobs = activeJobs;
        }

        public Map<String, List<String>> getActiveJobs() {
            return activeJobs;
        }

        @Override
        public JobList combine(JobList other) {
            if (other == null) {
                return this;
            }

            // ArrayListMultimap keeps every value, duplicates included, and keeps insertion order
            // within each key. A key whose list is empty contributes nothing and is absent from
            // the result.
            ListMultimap<String, String> map = ArrayListMultimap.create();

            for (Map.Entry<String, List<String>> entry : activeJobs.entrySet()) {
                map.putAll(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, List<String>> entry : other.getActiveJobs().entrySet()) {
                map.putAll(entry.getKey(), entry.getValue());
            }

            // Multimaps.asMap returns a live Map view of the multimap with List values. The new
            // JobList wraps that view rather than a copy.
            return new JobList(Multimaps.asMap(map));
        }

        @Override
        public JobList combineError(Throwable t) {
            return this;
        }

        @Override
        public String toString() {
            return "JobList{" +
                    "activeJobs=" + activeJobs +
                    '}';
        }

        /**
         * Equality depends only on activeJobs and treats two null maps as equal, which is
         * consistent with hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof JobList)) return false;

            final JobList jobList = (JobList) o;

            if (activeJobs != null ? !activeJobs.equals(jobList.activeJobs) : jobList.activeJobs != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return activeJobs != null ? activeJobs.hashCode() : 0;
        }
    }
}
