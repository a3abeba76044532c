package com.ixsadex.apollojj.rest.providers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client-side reader of a JSON response into a Map&lt;String, Object&gt;. Besides application/json
 * it reads text/plain, the type Solr's JSON writer answers with in its example configurations.
 */
@Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
public class JSONResponseMessageBodyProvider implements MessageBodyReader<Map<String, Object>> {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Map and the map classes a LinkedHashMap can stand for; never String or Object. Only a raw
        // map or Map<String, Object>: other typed maps, e.g. Map<String, Collection<URI>>, are left
        // to Jackson, which builds their values' types.
        if (!(Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class))) {
            return false;
        }
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            return args.length == 2 && args[0] == String.class && args[1] == Object.class;
        }
        return true;
    }

    @Override
    public Map<String, Object> readFrom(Class<Map<String, Object>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        return mapper.readValue(entityStream, mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
    }
}
