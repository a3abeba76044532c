/*
 * Sends one request through a Jersey client and turns the response into a map. execute adds query
 * parameters and headers to the target, sends the request with the chosen method, and then records
 * status, headers, a mimeType when one is known, and either the body text or an error. The
 * response is closed before the method returns.
 */
package com.ixsadex.apollojj.call.impl;

import com.ixsadex.apollojj.call.Call;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.CallMethod;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.rest.StatusHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

public class ServiceCall implements Call {

    private final Client client;
    private final CallParams callParams;

    public ServiceCall(final Client client, final CallParams params) {
        this.client = client;
        this.callParams = params;
    }

    @Override
    public Map<String, Object> execute() throws Exception {
        WebResource resource = client.resource(callParams.uri);

        if (callParams.queryParams != null) {
            // Each entry is added to whatever query the URI already holds.
            for (String key : callParams.queryParams.keySet()) {
                resource = resource.queryParam(key, callParams.queryParams.get(key));
            }
        }

        WebResource.Builder builder = resource.getRequestBuilder();
        if (callParams.headers != null) {
            for (String key: callParams.headers.keySet()) {
                builder = builder.header(key, callParams.headers.get(key));
            }
        }

        CallMethod m = callParams.method;
        if (m == null) {
            // default call method is GET
            m = CallMethod.GET;
        }
        ClientResponse resp;
        // A body is sent only when entity is set, whatever the method.
        if (callParams.entity != null) {
            resp = builder.method(m.toString(), ClientResponse.class, callParams.entity);
        } else {
            resp = builder.method(m.toString(), ClientResponse.class);
        }

        Map<String,Object> respMap = new HashMap<String,Object>();
        respMap.put("status", resp.getStatus());
        respMap.put("headers", resp.getHeaders());

        String mimeType = null;
        // The parsed media type comes first, and the raw Content-Type header is the fallback when
        // Jersey gives no type.
        if(resp.getType() != null) {
            mimeType = resp.getType().toString();
        } else if (resp.getHeaders().containsKey("Content-Type")) {
            mimeType = resp.getHeaders().getFirst("Content-Type");
        }
        if (mimeType != null) {
            respMap.put("mimeType", mimeType);
        }

        Response.StatusType respStatus = StatusHelper.fromStatusCode(resp.getStatus());
        try {
            // A successful status with a body stores the text under entity. Any other status with
            // a body stores it parsed as RESTError under error. A failed status with no body
            // stores a fixed message. A 204, or a success with no body, adds neither key. A parse
            // failure propagates after the finally closes the response.
            if (resp.hasEntity() && respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {
                if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                    respMap.put("entity", resp.getEntity(String.class));
                } else {
                    respMap.put("error", resp.getEntity(RESTError.class));
                }
            } else if (!respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                respMap.put("error", "There was an error, but we didn't get a response entity");
            }
        } finally {
            // Releases the underlying connection, also when the body could not be read.
            resp.close();
        }

        return respMap;
    }

    @Override
    public void close() {
        // nothing to release
    }
}
