package com.ixsadex.apollojj.service;

import com.google.common.collect.Maps;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add standardized REST stuff to the container.
 */
class ApolloJerseyModule implements Module {

    private static final Logger log = LoggerFactory.getLogger(ApolloJerseyModule.class);

    /**
     * Configuration key for extra resource packages; its values are appended to the fixed three.
     */
    public static final String RESOURCE_PACKAGES_KEY = "com.ixsadex.resource.packages";

    private final Configuration configuration;

    public ApolloJerseyModule(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void configure(Binder binder) {
        binder.install(new JerseyServletModule() {
            @Override
            protected void configureServlets() {
                // These init parameters go only to the GuiceContainer servlet registered for /v1.
                Map<String, String> params = Maps.newHashMap();

                // Jersey scans this comma-joined list, e.g.
                // "com.ixsadex.apollojj.resources,com.ixsadex.apollojj.rest,com.ixsadex.resources"
                // when nothing extra is configured.
                params.put("com.sun.jersey.config.property.packages", stringify(resourcePackages()));

                // Response filters are named by fully qualified class name.
                params.put("com.sun.jersey.spi.container.ContainerResponseFilters",
                    "com.ixsadex.apollojj.rest.CharsetResponseFilter");

                // resourcePackages is evaluated again here, so the configuration is read a second
                // time.
                log.info("Scanning the following packages for web service resources: {}", stringify(resourcePackages()));

                // Enables Jersey's POJO-to-JSON mapping for resource entities.
                params.put("com.sun.jersey.api.json.POJOMappingFeature", "true");
                // WADL generation needs a JAXB that runs on Java 17.
                params.put("com.sun.jersey.config.feature.DisableWADL", "true");

                // Eager, so the container is created when the injector is built rather than on the
                // first request.
                bind(GuiceContainer.class).asEagerSingleton();
                serve("/api").with(new HttpServlet() {
                    @Override
                    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                        resp.setStatus(HttpServletResponse.SC_OK);
                        resp.setHeader("Content-Type", "application/json");
                        resp.getWriter().write("v1");  // latest API version goes here
                    }
                });

                // Only these paths reach the JAX-RS resources.
                serve("/v1", "/v1/*").with(GuiceContainer.class, params);

                // for all other versions, return a well-formatted error
                serve("/api/*").with(new HttpServlet() {
                    @Override
                    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                        // Any method on an unknown version path is answered with a 400 whose body
                        // is the RESTError, serialized by a mapper created for each request.
                        RESTError error = new RESTError(Response.Status.BAD_REQUEST, Errors.ApiVersion, "Wrong version, running version is v1");
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        resp.setHeader("Content-Type", "application/json");
                        ObjectMapperFactory.create().writeValue(resp.getOutputStream(), error);
                    }
                });

            }
        });
    }

    /**
     * E.g. ["a.b", "c.d"] becomes "a.b,c.d".
     */
    private String stringify(Collection<String> strings) {
        return StringUtils.join(strings, ',');
    }

    /**
     * Which package(s) to scan for REST and RPC endpoints.
     */
    protected Collection<String> resourcePackages() {
        // Copied into an ArrayList because Arrays.asList is fixed-size and the configured extras
        // must be appended.
        List<String> base = new ArrayList<String>(Arrays.asList(
                "com.ixsadex.apollojj.resources",
                "com.ixsadex.apollojj.rest",
                "com.ixsadex.resources"
        ));

        // A missing key gives an empty list, so only the three fixed packages are used.
        List<String> extraPackages = ApolloGuiceContextListener.toListOfStrings(getConfiguration().getList(RESOURCE_PACKAGES_KEY, Collections.emptyList()));
        base.addAll(extraPackages);
        return base;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }
}
