/*
 * Builds a Curator service-discovery ServiceInstance for a JAX-RS resource class. The URI comes
 * from the servlet context path, "/v1" and the class's @Path, and the name comes from @ServiceName
 * with the version added. Host and port come from ConfigurationComponent. The payload is a
 * ResourceDescriptor that lists each resource and sub-resource method from Jersey's introspection
 * model with its URI, HTTP verb, path and query parameters, and the resource types it expects IDs
 * for. The static helpers can be used on their own with any AbstractResource.
 */
package com.ixsadex.apollojj.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.Version;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.ixsadex.apollojj.rest.ExpectsResourceIds;
import com.ixsadex.apollojj.rest.ResourceIdOf;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceMethod;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;

@Singleton
public class ServiceInstanceFactory {

    private final ConfigurationComponent config;

    private final ServletContext context;

    @Inject
    public ServiceInstanceFactory(ConfigurationComponent config, ServletContext context) {
        this.config = config;
        this.context = context;
    }

    public ServiceInstance<ResourceDescriptor> create(Class<? extends CuratorRegisteredResource> resourceClass) throws Exception {

        // E.g. context path "/app" and a class with @Path("users") give /app/v1/users.
        URI baseUri = UriBuilder.fromPath(context.getContextPath()).path("/v1").path(resourceClass).build();

        // The {scheme}, {address} and {port} parts are Curator UriSpec placeholders, filled in
        // when the instance is resolved. The path is decoded so that it reads as plain text, e.g.
        // "{scheme}://{address}:{port}/app/v1/users".
        String uriSpec = "{scheme}://{address}:{port}" + URLDecoder.decode(baseUri.toString(), "UTF-8");

        ServiceName serviceNameAnnot = resourceClass.getAnnotation(ServiceName.class);

        // A missing @ServiceName raises a checked Exception. @ServiceName without @Path on the
        // class or a directly implemented interface raises IllegalStateException.
        if (serviceNameAnnot != null) {
            if (isAnnotatedResourceClass(resourceClass)) {

                // Registered names carry the version, so instances of different versions are
                // listed under different names.
                String serviceName = Version.getServiceNameWithVersion(serviceNameAnnot.value());

                // Jersey builds the method model from the class's annotations; the descriptor is
                // built from that model.
                AbstractResource resource = IntrospectionModeller.createResource(resourceClass);
                ResourceDescriptor resourceRep = createResourceWrapper(resource, baseUri, resourceClass.getName());

                ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.builder();
                return builder
                        .name(serviceName)
                        .address(config.getAppHostname())
                        .port(config.getAppPort())
                        .payload(resourceRep)
                        .uriSpec(new UriSpec(uriSpec))
                        .build();
            } else {
                throw new IllegalStateException("Any class marked with @" + ServiceName.class.getSimpleName() +
                        " should also be a JAX-RS resource");
            }
        } else {
            throw new Exception("Missing required @" + ServiceName.class.getSimpleName() + " annotation on resource class " + resourceClass.getName());
        }
    }

    /**
     * Only the class itself and the interfaces it directly declares are checked; superclasses and
     * inherited interfaces are not.
     */
    public static boolean isAnnotatedResourceClass(Class<?> rc) {
        if (rc.isAnnotationPresent(Path.class)) {
            return true;
        }

        // does it implement anything that has the annotation?
        for (Class<?> i : rc.getInterfaces()) {
            if (i.isAnnotationPresent(Path.class)) {
                return true;
            }
        }

        return false;
    }


    public static ResourceDescriptor createResourceWrapper(
            AbstractResource resource,
            URI baseUri,
            String className) throws UnsupportedEncodingException {

        // Resource methods are listed first, then sub-resource methods, each in the order Jersey
        // returns them.
        List<ResourceMethodDescriptor> methods = new LinkedList<ResourceMethodDescriptor>();

        for (AbstractResourceMethod srm : resource.getResourceMethods()) {
            methods.add(createResourceMethodWrapper(srm, baseUri));
        }
        for (AbstractSubResourceMethod srm : resource.getSubResourceMethods()) {
            methods.add(createResourceMethodWrapper(srm, baseUri));
        }
        // The descriptor holds the decoded base URI and the fixed version path "/v1".
        return new ResourceDescriptor(className, URLDecoder.decode(baseUri.toString(), "UTF-8"), "/v1", methods);
    }

    public static ResourceMethodDescriptor createResourceMethodWrapper(
            AbstractResourceMethod method,
            URI baseUri) throws UnsupportedEncodingException {

        String uri = baseUri.toString();

        // Only sub-resource methods carry their own path; e.g. base /app/v1/users with a method
        // path "active" becomes /app/v1/users/active.
        if (method instanceof AbstractSubResourceMethod) {
            uri = UriBuilder.fromUri(uri).path(((AbstractSubResourceMethod) method).getPath().getValue()).build().toString();
        }

        // Decoding reverses any percent-encoding that UriBuilder applied to the path.
        uri = URLDecoder.decode(uri, "UTF-8");

        String name = method.getMethod().getName();
        String verb = method.getHttpMethod();

        // True when Jersey found an entity (request body) parameter on the method.
        Boolean hasEntity = method.hasEntity();

        List<ResourceMethodDescriptor.ParamNameAndClass> pathParams = new ArrayList<ResourceMethodDescriptor.ParamNameAndClass>();
        List<ResourceMethodDescriptor.ParamNameAndClass> queryParams = new ArrayList<ResourceMethodDescriptor.ParamNameAndClass>();
        List<String> expectsIDsFor = new ArrayList<String>();

        // Without @ExpectsResourceIds, expectsIDsFor stays empty.
        if (method.isAnnotationPresent(ExpectsResourceIds.class)) {
            ExpectsResourceIds expectsResourceIdsAnnot = method.getAnnotation(ExpectsResourceIds.class);
            for (String resourceType: expectsResourceIdsAnnot.value()) {
                expectsIDsFor.add(resourceType);
            }
        }

        // A method without parameters gets empty path and query lists.
        if (method.getParameters() != null && method.getParameters().size() > 0) {
            for (com.sun.jersey.api.model.Parameter param : method.getParameters()) {

                // Only PATH and QUERY parameters are recorded; parameters from other sources, such
                // as headers, forms or the entity, are skipped.
                if (param.getSource() == com.sun.jersey.api.model.Parameter.Source.PATH) {

                    String serviceRef;
                    if (param.isAnnotationPresent(ResourceIdOf.class)) {
                        ResourceIdOf resourceIdAnnot = param.getAnnotation(ResourceIdOf.class);
                        serviceRef = resourceIdAnnot.value();
                    }
                    else {
                        serviceRef = null;
                    }

                    // Each entry records the parameter name, the simple type name (e.g. "String")
                    // and the @ResourceIdOf value, or null when that annotation is absent.
                    pathParams.add(new ResourceMethodDescriptor.ParamNameAndClass(
                            param.getSourceName(),
                            param.getParameterClass().getSimpleName(),
                            serviceRef));

                } else if (param.getSource() == com.sun.jersey.api.model.Parameter.Source.QUERY) {
                    // Query parameters never carry a resource reference, so the third field is
                    // always null.
                    queryParams.add(new ResourceMethodDescriptor.ParamNameAndClass(
                            param.getSourceName(),
                            param.getParameterClass().getSimpleName(),
                            null));
                }
            }
        }

        return new ResourceMethodDescriptor(uri, name, verb, pathParams, queryParams, hasEntity, expectsIDsFor);
    }
}
