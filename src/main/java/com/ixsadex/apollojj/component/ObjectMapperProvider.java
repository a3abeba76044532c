package com.ixsadex.apollojj.component;

import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Provides the Jackson ObjectMapper to all components that need
 * to deserialize. The ObjectMapper is highly reusable, so it
 * only gets created once.
 */
@AutoBindSingleton
@Singleton
public class ObjectMapperProvider implements Provider<ObjectMapper> {

    /**
     * Created once and shared by every injection point. Reconfiguring it anywhere affects all
     * users.
     */
    private final static ObjectMapper objectMapper = ObjectMapperFactory.create();

    @Override
    public ObjectMapper get() {
        return objectMapper;
    }
}
