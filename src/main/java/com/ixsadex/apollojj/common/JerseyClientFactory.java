/*
 * Builds a Jersey client that reads and writes JSON through a Jackson provider sharing the
 * caller's ObjectMapper, plus four of the project's message-body providers. Every provider is
 * added as a singleton to one ClientConfig, so the returned Client uses exactly these instances.
 * Each call builds a new set of providers and a new client.
 */
package com.ixsadex.apollojj.common;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollojj.rest.providers.JSONResponseMessageBodyProvider;
import com.ixsadex.apollojj.rest.providers.PipelineDocumentMessageBodyProvider;
import com.ixsadex.apollojj.rest.providers.RawResponseMessageBodyProvider;
import com.ixsadex.apollojj.rest.providers.XMLResponseMessageBodyProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;

public class JerseyClientFactory {

    public static Client create(MetricRegistry metricRegistry, ObjectMapper mapper) {
        ClientConfig clientConfig = new DefaultClientConfig();
        // POJOMappingFeature turns on Jersey's mapping of plain Java objects to and from JSON.
        clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        JacksonJsonProvider jacksonProvider = new JacksonJsonProvider();
        // Giving the provider the caller's mapper means client JSON follows the same ObjectMapper
        // settings.
        jacksonProvider.setMapper(mapper);
        clientConfig.getSingletons().add(jacksonProvider);

        // providers
        PipelineDocumentMessageBodyProvider pipelineDocumentProvider = new PipelineDocumentMessageBodyProvider(mapper, metricRegistry);
        RawResponseMessageBodyProvider rawProvider = new RawResponseMessageBodyProvider();
        XMLResponseMessageBodyProvider xmlProvider = new XMLResponseMessageBodyProvider();
        JSONResponseMessageBodyProvider jsonProvider = new JSONResponseMessageBodyProvider();

        clientConfig.getSingletons().add(pipelineDocumentProvider);
        clientConfig.getSingletons().add(rawProvider);
        clientConfig.getSingletons().add(xmlProvider);
        clientConfig.getSingletons().add(jsonProvider);

        return Client.create(clientConfig);
    }
}
