package com.ixsadex.apollojj.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollojj.client.ServiceCache;
import com.ixsadex.apollojj.common.Combinable;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.Version;
import com.ixsadex.apollojj.common.error.RemoteException;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.StatusHelper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatcher for @Stateful(collectAll = true) methods. This instance answers through the default
 * dispatcher; then, unless the request was itself forwarded, the same request (method, path and
 * query) is sent to every other registered instance of the service. When the local answer is
 * Combinable, each remote answer is combined into it, and a failed instance is combined in as a
 * RemoteException carrying its URL. Forwarded requests carry FORWARDED_HEADER, so the receiving
 * instance answers locally instead of broadcasting again. Request bodies are not forwarded.
 */
public class BroadcastStatefulDispatcher implements RequestDispatcher {
    private static final Logger log = LoggerFactory.getLogger(BroadcastStatefulDispatcher.class);

    /**
     * Marks a request sent by another instance's broadcast.
     */
    public static final String FORWARDED_HEADER = "X-Apollo-Stateful-Forwarded";

    private final RequestDispatcher dispatcher;
    private final AbstractResourceMethod method;
    private final ServiceCache serviceCache;
    private final ClientComponent clientComponent;
    private final ObjectMapper objectMapper;
    private final Timer broadcastTimer;

    public BroadcastStatefulDispatcher(RequestDispatcher dispatcher,
                                       AbstractResourceMethod method,
                                       ServiceCache serviceCache,
                                       ClientComponent clientComponent,
                                       MetricRegistry metricRegistry,
                                       ObjectMapper objectMapper) {
        this.dispatcher = dispatcher;
        this.method = method;
        this.serviceCache = serviceCache;
        this.clientComponent = clientComponent;
        this.objectMapper = objectMapper;
        this.broadcastTimer = metricRegistry.timer(MetricRegistry.name(BroadcastStatefulDispatcher.class,
                method.getDeclaringResource().getResourceClass().getSimpleName(), method.getMethod().getName()));
    }

    @Override
    public void dispatch(Object resource, HttpContext context) {
        // A local failure propagates as usual and nothing is broadcast.
        dispatcher.dispatch(resource, context);

        if (context.getRequest().getHeaderValue(FORWARDED_HEADER) != null) {
            return;
        }

        Timer.Context time = broadcastTimer.time();
        try {
            broadcast(resource, context);
        } finally {
            time.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void broadcast(Object resource, HttpContext context) {
        ServiceName serviceName = method.getDeclaringResource().getResourceClass().getAnnotation(ServiceName.class);
        if (serviceName == null) {
            // Not registered in service discovery, so there are no other instances to ask.
            return;
        }

        List<ServiceInstance<ResourceDescriptor>> instances;
        try {
            instances = serviceCache.getServiceInstances(serviceName.value(), Version.CURRENT_VERSION);
        } catch (Exception e) {
            log.warn("Could not list the instances of {}; answering from this instance only", serviceName.value(), e);
            return;
        }

        String localUri = localUri(resource);
        Object result = context.getResponse().getEntity();
        boolean combinable = result instanceof Combinable;

        for (ServiceInstance<ResourceDescriptor> instance : instances) {
            if (localUri != null && localUri.equals(instance.buildUriSpec())) {
                continue;
            }

            URI uri = forwardUri(context, instance);
            try {
                Object answer = forward(context, uri, combinable);
                if (combinable) {
                    result = ((Combinable<Object>) result).combine(answer);
                }
            } catch (RemoteException e) {
                if (combinable) {
                    result = ((Combinable<Object>) result).combineError(e);
                } else {
                    log.warn("Forwarding {} {} failed", context.getRequest().getMethod(), uri, e);
                }
            }
        }

        if (combinable) {
            context.getResponse().setEntity(result);
        }
    }

    /**
     * The URI this instance registered, used to skip it among the discovered instances; null when
     * the resource does not register itself.
     */
    private String localUri(Object resource) {
        if (resource instanceof CuratorRegisteredResource) {
            try {
                return ((CuratorRegisteredResource) resource).getUri();
            } catch (Exception e) {
                log.debug("Could not build the local URI", e);
            }
        }
        return null;
    }

    /**
     * The request's own path and query on the instance's host and port.
     */
    private static URI forwardUri(HttpContext context, ServiceInstance<ResourceDescriptor> instance) {
        boolean ssl = instance.getSslPort() != null;
        return UriBuilder.fromUri(context.getRequest().getRequestUri())
                .scheme(ssl ? "https" : "http")
                .host(instance.getAddress())
                .port(ssl ? instance.getSslPort() : instance.getPort())
                .build();
    }

    /**
     * Sends the request to one instance and, when readEntity is set, reads its answer as the
     * method's return type. Any failure, including a non-2xx answer, is a RemoteException.
     */
    private Object forward(HttpContext context, URI uri, boolean readEntity) throws RemoteException {
        String url = uri.toString();
        ClientResponse response;
        try {
            response = clientComponent.getJerseyClient().resource(uri)
                    .header(FORWARDED_HEADER, "true")
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .method(context.getRequest().getMethod(), ClientResponse.class);
        } catch (Exception e) {
            throw new RemoteException(url, String.valueOf(e.getMessage()), e);
        }

        try {
            int status = response.getStatus();
            if (StatusHelper.getFamily(status) != Response.Status.Family.SUCCESSFUL) {
                String body = response.hasEntity() ? response.getEntity(String.class) : "";
                throw new RemoteException(url, "HTTP " + status + (body.isEmpty() ? "" : ": " + body), null);
            }
            if (!readEntity) {
                return null;
            }
            return objectMapper.readValue(response.getEntityInputStream(),
                    objectMapper.getTypeFactory().constructType(method.getGenericReturnType()));
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(url, String.valueOf(e.getMessage()), e);
        } finally {
            response.close();
        }
    }
}
