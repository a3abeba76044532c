/*
 * Declares the diagnostic endpoints under /system: a thread dump, a buffer flush, a logging test,
 * metric names, metric values and a ping. ThreadDump and MetricResponse are the holder types
 * returned by threadDump and getMetrics. A MetricResponse carries the MetricRegistry together with
 * formatting options (pretty, rate and duration units, showSamples), not pre-rendered values.
 */
package com.ixsadex.apollojj.client.resources;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.RESTError;

import java.lang.management.ThreadInfo;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("/system")
@ServiceName("system")
public interface SystemClientResource {

    public static final String NAME = "system";
    public static final String PATH = "/" + NAME;

    /**
     * This method can produce JSON or plain text, and the client's Accept header selects which.
     */
    @GET
    @Path("threads")
    @Produces({"application/json", "text/plain"})
    public ThreadDump threadDump();

    /**
     * This method and several others here declare no RESTError, so failures reach callers only as
     * unchecked exceptions.
     */
    @PUT
    @Path("buffers")
    public void flushBuffers();

    /**
     * logLevel defaults to INFO and flush to true. message is null when omitted.
     */
    @PUT
    @Path("logging/test")
    void testLogging(@QueryParam("logLevel") @DefaultValue("INFO") String logLevel, @QueryParam("message") String message, @QueryParam("flush") @DefaultValue("true") Boolean flush) throws RESTError;

    @GET
    @Path("metricNames")
    @Produces({"application/json"})
    public Map<String, Collection<String>> getMetricNames(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix);

    /**
     * rateUnit and durationUnit arrive as strings here, while MetricResponse stores them as
     * TimeUnit values.
     */
    @GET
    @Path("metrics")
    @Produces({"application/json"})
    public MetricResponse getMetrics(@QueryParam("pretty") Boolean pretty, @QueryParam("rateUnit") String rateUnit, @QueryParam("durationUnit") String durationUnit, @QueryParam("showSamples") Boolean showSamples, @QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix);

    @GET
    @Path("ping")
    @Produces({"application/json", "text/plain"})
    public String ping();

    /**
     * Wraps the ThreadInfo array exactly as given. The getter returns the same array, so changes
     * made through it are shared.
     */
    public static class ThreadDump {

        final ThreadInfo[] threads;

        public ThreadDump(ThreadInfo[] threads) {
            this.threads = threads;
        }

        public ThreadInfo[] getThreads() {
            return threads;
        }
    }

    public static class MetricResponse {

        final MetricRegistry metricRegistry;
        /**
         * pretty is boxed and may be null, which isPretty treats as false. showSamples is
         * primitive and cannot be null.
         */
        final Boolean pretty;
        final TimeUnit rateUnit;
        final TimeUnit durationUnit;
        final boolean showSamples;

        /**
         * showSamples is a primitive parameter, so passing a null Boolean here throws a
         * NullPointerException on unboxing.
         */
        public MetricResponse(MetricRegistry metricRegistry, Boolean pretty, TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
            this.metricRegistry = metricRegistry;
            this.pretty = pretty;
            this.durationUnit = durationUnit;
            this.rateUnit = rateUnit;
            this.showSamples = showSamples;
        }

        public MetricRegistry getMetricRegistry() {
            return metricRegistry;
        }

        /**
         * A null pretty value yields false; otherwise the stored value is unboxed and returned.
         */
        public boolean isPretty() {
            if (pretty == null) {
                return false;
            }
            return pretty;
        }

        public TimeUnit getRateUnit() {
            return rateUnit;
        }

        public TimeUnit getDurationUnit() {
            return durationUnit;
        }

        public boolean isShowSamples() {
            return showSamples;
        }
    }
}
