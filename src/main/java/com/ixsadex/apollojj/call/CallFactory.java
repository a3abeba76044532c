/*
 * Sends call parameters to the builder that serves their URI scheme. The injected builder set is
 * flattened into a scheme-to-builder map at construction, and registerCallBuilder can add or
 * replace entries later. buildCall parses the URI, looks up its scheme and hands the parameters to
 * that builder unchanged.
 */
package com.ixsadex.apollojj.call;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.CallParams;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds {@code Call} instances, choosing the {@code CallBuilder} registered for the scheme of the call URI.
 */
@AutoBindSingleton
@Singleton
public class CallFactory {

    private static final Logger LOG = LoggerFactory.getLogger(CallFactory.class);
    // Key is URI scheme
    Map<String, CallBuilder> builderMap;

    @Inject
    public CallFactory(Set<CallBuilder> builders) {
        builderMap = new HashMap<String, CallBuilder>();
        for (CallBuilder builder : builders) {
            for (String scheme : builder.getSchemes()) {
                // When two builders claim the same scheme, the one iterated later overwrites the
                // earlier, so the set's iteration order decides which wins.
                builderMap.put(scheme, builder);
                LOG.info("Adding CallBuilder for scheme '{}'", scheme);
            }
        }
        LOG.info("Initialized {}", this);
    }

    /**
     * Replaces any builder already mapped to this scheme.
     */
    public void registerCallBuilder(String scheme, CallBuilder builder) {
        builderMap.put(scheme, builder);
    }

    public Call buildCall(CallParams callParams)
            throws Exception {

        if (callParams == null) {
            throw new Exception("Call params is null - unable to build a call.");
        }

        if (callParams.uri == null) {
            throw new Exception("Call params URI is null - unable to determine the call type, callParams=" +
                    callParams.toString());
        }

        // An unparsable URI throws URISyntaxException here.
        URI u = new URI(callParams.uri);

        CallBuilder builder = builderMap.get(u.getScheme());
        if (builder == null) {
            throw new Exception("Call scheme " + u.getScheme() + " for uri " + callParams.uri + " not supported.");
        }

        return builder.build(callParams);
    }

    @Override
    public String toString() {
        return "CallFactory{" +
                "builders: " + builderMap +
                '}';
    }
}
