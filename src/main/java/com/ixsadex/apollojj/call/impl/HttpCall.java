/*
 * Runs exactly as ServiceCall, adding no behaviour of its own.
 */
package com.ixsadex.apollojj.call.impl;

import com.ixsadex.apollojj.common.models.CallParams;
import com.sun.jersey.api.client.Client;

public class HttpCall extends ServiceCall {

    public HttpCall(final Client client, final CallParams params) {
        super(client, params);
    }
}
