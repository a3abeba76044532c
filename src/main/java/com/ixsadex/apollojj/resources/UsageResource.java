/*
 * Serves /usage, which returns usage metrics gathered from injected metric sources, the cluster id
 * from ServerInfo, and named counters kept in the usage registry. A metrics request draws from the
 * local sources or from the cluster sources, never both, and concatenates their lists. Counters
 * can be listed, read and increased by key. Reading a counter leaves the registry unchanged, while
 * increasing one creates it if it is missing.
 */
package com.ixsadex.apollojj.resources;

import com.codahale.metrics.Counter;
import com.google.inject.Inject;
import com.ixsadex.apollojj.client.resources.UsageClientResource;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.usage.ServerInfo;
import com.ixsadex.apollojj.usage.source.ClusterMetricsSource;
import com.ixsadex.apollojj.usage.source.LocalMetricsSource;
import com.ixsadex.apollojj.usage.source.MetricsSource;
import com.ixsadex.apollojj.usage.source.codahale.UsageMetricRegistry;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Singleton
@Path("/usage")
@ServiceName(value = "usage")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UsageResource extends CuratorRegisteredResource implements UsageClientResource {

    private final Set<LocalMetricsSource> localSources;
    private final Set<ClusterMetricsSource> clusterSources;
    private final ServerInfo serverInfo;
    private final UsageMetricRegistry usageMetricRegistry;

    @Inject
    public UsageResource(
            Set<LocalMetricsSource> localSources,
            Set<ClusterMetricsSource> clusterSources,
            CuratorServiceRegistryComponent serviceRegistry,
            HistoryStore historyStore,
            ConfigurationComponent config,
            ServletContext context,
            UsageMetricRegistry usageMetricRegistry,
            ServerInfo serverInfo
    ) throws Exception {
        super(serviceRegistry, historyStore, config, context);
        this.serverInfo = serverInfo;
        this.localSources = localSources;
        this.clusterSources = clusterSources;
        this.usageMetricRegistry = usageMetricRegistry;
    }

    /**
     * local defaults to false, so a plain GET reports cluster metrics. Sources are visited in
     * HashSet iteration order rather than injection order, while each source's metrics stay
     * together in the order it returned them.
     */
    @Override
    @GET
    public List<MetricValue> getUsageMetrics(@QueryParam("local") Boolean local) throws RESTError {
        if (local==null) local = false;
        Set<MetricsSource> sources = new HashSet<MetricsSource>();
        if (local) {
            sources.addAll(localSources);
        } else {
            sources.addAll(clusterSources);
        }
        List<MetricValue> res = new ArrayList<MetricValue>();

        // An exception from any source's getMetrics ends the whole request, so no partial list is
        // returned.
        for (MetricsSource source : sources) {
            List<MetricValue> metrics = source.getMetrics();
            for (MetricValue metric : metrics) {
                res.add(metric);
            }
        }

        return res;
    }
    @Override
    @GET
    @Path("/id")
    public String getUUID() throws RESTError {
        return serverInfo.getClusterId();
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/counters")
    public List<String> getCounters() throws RESTError {
        // Copies the key set into a new list, so the reply is a snapshot of the counter names at
        // the time of the call.
        return new ArrayList<String>(usageMetricRegistry.getMetricRegistry().getCounters().keySet());
    }

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/counters/{key}")
    public Long getCounter(@PathParam("key") String key) throws RESTError {
        // an unknown key reads 0 and creates no counter
        Counter counter = usageMetricRegistry.getMetricRegistry().getCounters().get(key);
        return counter == null ? 0L : counter.getCount();
    }

    /**
     * The body is read through its toString and parsed as a long, so a payload whose text is "5"
     * adds 5 and "-2" subtracts 2. Text that does not parse, such as "abc", becomes a 400
     * RESTError. counter(key) returns the existing counter or registers a new one starting at zero
     * before the value is added.
     */
    @Override
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/counters/{key}")
    public void incrementCounter(@PathParam("key") String key, Object value) throws RESTError {
        try {
            long val = Long.parseLong(value.toString());
            Counter counter = usageMetricRegistry.getMetricRegistry().counter(key);
            counter.inc(val);
        } catch (NumberFormatException e) {
            throw new RESTError(ClientResponse.Status.BAD_REQUEST, Errors.General, "Payload should be a number, but it's '"+value+"'", e);
        }
    }
}
