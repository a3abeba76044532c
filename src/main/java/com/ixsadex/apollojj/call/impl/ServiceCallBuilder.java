package com.ixsadex.apollojj.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollojj.call.Call;
import com.ixsadex.apollojj.call.CallBuilder;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.common.models.ResourceDescriptor;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.ServiceProviderCacheComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class ServiceCallBuilder implements CallBuilder {

    private final ServiceProviderCacheComponent providerCache;
    private final ClientComponent client;

    @Inject
    public ServiceCallBuilder(ServiceProviderCacheComponent providerCache, ClientComponent client) {
        this.providerCache = providerCache;
        this.client = client;
    }

    @Override
    public Call build(CallParams callParams) throws Exception {
        URI uri = new URI(callParams.uri);

        // Host = Source/Service name
        String serviceName = uri.getHost();
        ServiceInstance<ResourceDescriptor> service = providerCache.get().getServiceInstance(serviceName, "v1");
        // A missing instance fails the build before any request is sent.
        if (service == null) {
            throw new Exception("Could not locate service: " + serviceName);
        }
        URI realUri = UriBuilder.fromUri(service.buildUriSpec()).path(uri.getPath()).replaceQuery(uri.getRawQuery()).build();
        // A copy, so the caller's params keep their service:// uri and go through discovery again.
        CallParams resolved = new CallParams(realUri.toString(), callParams.method, callParams.queryParams, callParams.headers, callParams.entity);

        return new ServiceCall(client.getJerseyClient(), resolved);
    }

    @Override
    public String[] getSchemes() {
        return new String[] { "service" };
    }
}
