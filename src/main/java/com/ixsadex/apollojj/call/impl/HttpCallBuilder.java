/*
 * Serves the http and https schemes by wrapping the parameters, untouched, in an HttpCall that
 * uses the Jersey client from ClientComponent. Governator binds it as one of several CallBuilder
 * implementations, which puts it in the set that CallFactory receives.
 */
package com.ixsadex.apollojj.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollojj.call.Call;
import com.ixsadex.apollojj.call.CallBuilder;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class HttpCallBuilder implements CallBuilder {

    private final ClientComponent client;

    @Inject
    public HttpCallBuilder(final ClientComponent client) {
        this.client = client;
    }

    @Override
    public Call build(CallParams callParams) throws Exception {
        return new HttpCall(client.getJerseyClient(), callParams);
    }

    @Override
    public String[] getSchemes() {
        return new String[] { "http", "https" };
    }
}
