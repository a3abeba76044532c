/*
 * Turns each call on a JAX-RS-annotated interface into a Jersey HTTP request against a discovered
 * service instance, and turns the response into the method's return value or a thrown RESTError.
 * invoke reads the HTTP verb from the method's annotations. It routes each argument to path
 * params, query params, headers or the body, and builds the URI from a fixed instance or a
 * provider pick. It then sends the request and copies the response headers out. headersIn and
 * headersOut are shared mutable maps: headersIn fills during a call and is cleared once sent, and
 * headersOut is overwritten by each response, so one handler cannot serve overlapping calls.
 */
package com.ixsadex.apollojj.client;

import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.rest.RequestParams;
import com.ixsadex.apollojj.rest.StatusHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
@NotThreadSafe
public class ClientResourceProxy implements InvocationHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(ClientResourceProxy.class);

    private final Client client;
    private final MultivaluedMap<String, Object> headersIn;
    private final MultivaluedMap<String, String> headersOut;
    private final ServiceProvider<ResourceDescriptor> provider;
    private final String serviceName;
    /**
     * Non-final because provider mode overwrites it on each invoke with the newly chosen instance;
     * in fixed mode it keeps the constructor value.
     */
    private ServiceInstance<ResourceDescriptor> service;

    public ClientResourceProxy(Client client, MultivaluedMap<String, Object> headersIn, MultivaluedMap<String, String> headersOut, ServiceProvider<ResourceDescriptor> provider, String serviceName)
    {
        this.client = client;
        this.headersIn = headersIn;
        this.headersOut = headersOut;
        this.provider = provider;
        this.serviceName = serviceName;
        // The instance is picked from the provider on each invocation
        this.service = null;
    }

    /**
     * Fixed-instance mode: no provider lookup happens, and serviceName stays null.
     */
    public ClientResourceProxy(Client client, MultivaluedMap<String, Object> headersIn, MultivaluedMap<String, String> headersOut, ServiceInstance<ResourceDescriptor> service)
    {
        this.client = client;
        this.headersIn = headersIn;
        this.headersOut = headersOut;
        this.service = service;
        this.serviceName = null;
        this.provider = null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // ClientResourceFactory creates each proxy with a one-element interface array, so index 0
        // is the resource interface; it supplies the class-level @Produces and @Consumes
        // fallbacks.
        final Class<?> proxyIfc = proxy.getClass().getInterfaces()[0];

        // Checking the Method itself finds @HttpMethod only if it sits directly on the method;
        // verbs such as @GET carry @HttpMethod as a meta-annotation, so the loop checks each
        // annotation's type, e.g. @GET yields "GET".
        String httpMethod = getHttpMethodName(method);

        if ( httpMethod == null )
        {
            for ( Annotation ann : method.getAnnotations() )
            {
                httpMethod = getHttpMethodName(ann.annotationType());
                if ( httpMethod != null )
                {
                    break;
                }
            }
        }

        Map<String, Object> pathParams = new HashMap<String, Object>();
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        Annotation[][] paramAnns = method.getParameterAnnotations();
        Object entity = null;
        Type entityType = null;

        String contentTypeAsParam = null;
        for ( int i = 0; i < paramAnns.length; i++ )
        {
            // Annotations are keyed by type for direct lookup; a parameter with no annotations at
            // all becomes the request entity, and if several are unannotated the last one wins.
            Map<Class, Annotation> anns = new HashMap<Class, Annotation>();
            for ( Annotation ann : paramAnns[i] )
            {
                anns.put(ann.annotationType(), ann);
            }

            Object value = args[i];
            if ( anns.isEmpty() )
            {
                entityType = method.getGenericParameterTypes()[i];
                entity = value;
            }
            else
            {
                Annotation ann;

                // @DefaultValue is used only when the argument is null; its string then follows
                // the same path, query or header routing below.
                if ( (value == null) && ((ann = anns.get(DefaultValue.class)) != null) )
                {
                    value = ((DefaultValue) ann).value();
                }

                if ( value != null )
                {
                    // Checked in the order PathParam, QueryParam, HeaderParam, Context, so a
                    // parameter carrying two of these goes only to the first that matches.
                    if ( (ann = anns.get(PathParam.class)) != null )
                    {
                        pathParams.put(((PathParam) ann).value(), value);
                    }
                    else if ( (ann = anns.get(QueryParam.class)) != null )
                    {
                        // A Collection becomes a repeated key, e.g. @QueryParam("id") with [3, 5]
                        // ends up as id=3&id=5.
                        if ( value instanceof Collection )
                        {
                            @SuppressWarnings("unchecked") Collection<Object> collection = (Collection<Object>) value;
                            for ( Object item : collection )
                            {
                                queryParams.add(((QueryParam) ann).value(), item.toString());
                            }
                        }
                        else
                        {
                            queryParams.add(((QueryParam) ann).value(), value.toString());
                        }
                    }
                    else if ( (ann = anns.get(HeaderParam.class)) != null )
                    {
                        // Header params accumulate in the shared headersIn map; a Content-Type
                        // header also overrides the @Consumes-derived body type further down.
                        headersIn.add(((HeaderParam) ann).value(), value);
                        if (((HeaderParam) ann).value().equalsIgnoreCase("Content-Type")) {
                            contentTypeAsParam = value.toString();
                        }
                    }
                    else if ( anns.containsKey(Context.class) )
                    {
                        // The classes must match exactly, so subclasses of RequestParams or
                        // InBoundHeaders are not handled here.
                        if ( value.getClass().equals(RequestParams.class) )
                        {
                            RequestParams params = (RequestParams) value;
                            queryParams.putAll(params);
                        }
                        else if ( value.getClass().equals(InBoundHeaders.class) )
                        {
                            final InBoundHeaders inBoundHeaders = (InBoundHeaders) value;
                            for ( String inBoundHeaderKey : inBoundHeaders.keySet() )
                            {
                                for ( Object v : inBoundHeaders.get(inBoundHeaderKey) )
                                {
                                    // putSingle keeps only the last value of each incoming header
                                    // name and replaces any value set earlier for that name,
                                    // including one from @HeaderParam.
                                    headersIn.putSingle(inBoundHeaderKey, v);
                                }
                            }
                        }
                    }
                }
            }
        }

        String uri;
        // A provider failure and a null pick both end as ServiceNotAvailableException; the null
        // case is thrown inside the try, so the catch wraps it again with itself as the cause.
        if (provider != null) {
            try
            {
                service = provider.getInstance();
                if (service == null) {
                    throw new ClientResourceFactory.ServiceNotAvailableException(serviceName);
                }
            }
            catch ( Exception e )
            {
                throw new ClientResourceFactory.ServiceNotAvailableException(serviceName, e);
            }
        }
        else if (service == null) {
            throw new IllegalArgumentException(serviceName+" service is null. This is an initialization problem.");
        }
        // The instance's URI spec is filled from pathParams, then passed through UriBuilder so the
        // method @Path can be appended and its {name} placeholders resolved from the same map.
        uri = service.buildUriSpec(pathParams); // only variable paths handled here, see below for variable query params!
        UriBuilder builder = UriBuilder.fromUri(uri);
        Path methodPath = method.getAnnotation(Path.class);
        if (methodPath != null) {
            // UriBuilder.path(Method) throws IllegalArgumentException for a method without @Path,
            // hence the null check.
            builder.path(method);
        }
        uri = builder.buildFromMap(pathParams).toString();

        LOG.debug("Final URI for resource proxy request: {}", uri);
        StringBuffer queryString = new StringBuffer();
        // Keys and values are form-encoded as UTF-8, so a space becomes "+", e.g. q="a b" gives
        // ?q=a+b; pairs are joined with "&".
        for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
            for (String value : param.getValue()) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        if (queryString.length() > 0) {
            uri = uri + "?" + queryString.toString();
        }
        LOG.debug("Final URI with query params for resource proxy request: {}", uri);

        WebResource resource = client.resource(uri);
        WebResource.Builder b = resource.getRequestBuilder();

        // After the headers are copied onto the request, headersIn is cleared so they are not sent
        // again on the next call through this proxy.
        for ( String name : headersIn.keySet() )
        {
            for ( Object value : headersIn.get(name) )
            {
                b = b.header(name, value);
            }
        }
        headersIn.clear();

        // Only the first media type is sent as Accept, and a method-level @Produces takes
        // precedence over the interface-level one.
        Produces produces = method.getAnnotation(Produces.class);
        if ( produces == null )
        {
            produces = proxyIfc.getAnnotation(Produces.class);
        }
        if ( (produces != null) && (produces.value().length > 0) )
        {
            b = b.accept(produces.value()[0]);
        }

        // Precedence for the body type: Content-Type header param, then method @Consumes, then
        // interface @Consumes; with none of these, contentType stays null. A body is sent only
        // when the entity argument is non-null.
        String contentType = null;
        if ( entity != null )
        {
            Consumes consumes = method.getAnnotation(Consumes.class);
            if ( consumes == null )
            {
                consumes = proxyIfc.getAnnotation(Consumes.class);
            }
            if ( (consumes != null) && (consumes.value().length > 0) )
            {
                contentType = consumes.value()[0];
            }

            if (contentTypeAsParam!=null) {
                contentType = contentTypeAsParam;
            }

            // Parameterized entities are wrapped so their generic type reaches the serializer
            if ( entityType instanceof ParameterizedType )
            {
                @SuppressWarnings("unchecked") GenericEntity<Object> genericEntity = new GenericEntity(entity, entityType);
                b = b.entity(genericEntity, contentType);
            }
            else
            {
                b = b.entity(entity, contentType);
            }
        }

        // Built from the generic return type so that types such as List<Foo> keep their element
        // type during deserialization.
        GenericType responseGenericType = new GenericType(method.getGenericReturnType());

        // Asking Jersey for ClientResponse returns the response whatever its status, leaving all
        // status handling to getDeserializedEntity.
        ClientResponse resp = b.method(httpMethod, ClientResponse.class);
        // Replaced rather than merged, so headersOut holds only the latest response's headers.
        headersOut.clear();
        headersOut.putAll(resp.getHeaders());

        return getDeserializedEntity(responseGenericType, resp);
    }

    /**
     * With a body and a status other than 204, a 2xx status returns the deserialized body and any
     * other status parses the body as RESTError and throws it. Without a body, 2xx returns null
     * and anything else throws an Unknown RESTError. For example, a 500 with an empty body throws
     * Errors.Unknown.
     */
    public static Object getDeserializedEntity(GenericType responseGenericType, ClientResponse resp) throws RESTError, IOException
    {
        int statusCode = resp.getStatus();
        Response.StatusType status = StatusHelper.fromStatusCode(statusCode);
        Response.Status.Family family = StatusHelper.getFamily(statusCode);
        if ( resp.hasEntity() && (status != Response.Status.NO_CONTENT) )
        {
            // Buffering makes the body re-readable: if parsing as RESTError fails, the stream is
            // reset and read again as text for the error message.
            resp.bufferEntity();
            if ( family.equals(Response.Status.Family.SUCCESSFUL) )
            {
                return resp.getEntity(responseGenericType);
            }
            else
            {
                RESTError error;
                try
                {
                    error = resp.getEntity(RESTError.class);
                }
                catch ( Exception e )
                {
                    resp.getEntityInputStream().reset();
                    String responseAsString = resp.getEntity(String.class);
                    throw new RESTError(status, Errors.JsonMapping, "Could not deserialize error entity into RESTError: " + responseAsString, e);
                }
                throw error;
            }
        }
        else if (status.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            return null;
        }
        else {
            throw new RESTError(status, Errors.Unknown, "Got a non-successful status code, but no error");
        }
    }

    private static String getHttpMethodName(AnnotatedElement element)
    {
        HttpMethod annotation = element.getAnnotation(HttpMethod.class);
        return (annotation == null) ? null : annotation.value();
    }
}
