/*
 * Reads a JSON request body, either one object or an array of objects, and turns each object into
 * a pipeline document. Each object is first bound to a plain map. When guessPipelineDocs is
 * non-null and true and every key is one of id, fields, metadata or commands, toPipelineDoc reads
 * the map with that structure. Otherwise handleArbitraryJson makes every key except id a field.
 * Each path is timed by its own metric timer, and documents come back in input order.
 */
package com.ixsadex.apollojj.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.rest.ExtraMediaTypes;
import com.netflix.governator.annotations.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Converts normal JSON into a PipelineDocument
 */
@Provider
@Consumes({"application/json", "text/json"})
public class GenericJSONDocumentMessageReader extends AbstractPipelineDocumentMessageBodyReader {
    // Keys a JSON object may use to be read as a pipeline document; an object with any other key,
    // such as {"id":1,"title":"x"}, is handled as arbitrary JSON.
    public static final HashSet<String> PIPELINE_DOC_FIELD_SET = Sets.newHashSet("id", "fields", "metadata", "commands");

    private final ObjectMapper mapper;

    // Defaults to true; a supplier that returns null counts as false in readFrom.
    @Configuration("com.ixsadex.apollojj.json.guessPipelineDocs")
    private Supplier<Boolean> guessPipelineDocs = Suppliers.ofInstance(true);

    private final Timer genericJsonTimer;
    private final Timer pipelineDocTimer;

    @Inject
    public GenericJSONDocumentMessageReader(ObjectMapper mapper, MetricRegistry metricRegistry) {
        this.mapper = mapper;
        this.genericJsonTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.generic"));
        this.pipelineDocTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.pipeline"));
    }

    @Override
    public boolean isMediaTypeCompatible(MediaType mediaType) {
        return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE) || mediaType.isCompatible(ExtraMediaTypes.TEXT_JSON_TYPE);
    }

    @Override
    public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        JsonParser jsonParser = mapper.getJsonFactory().createJsonParser(entityStream);
        // Only the first token is inspected, to choose between streaming an array and reading a
        // single object; a scalar or an empty body ends in the IOException below.
        JsonToken firstToken = jsonParser.nextToken();
        Iterator<Map<String, Object>> objects = null;
        if (JsonToken.START_ARRAY.equals(firstToken)) {
            objects = jsonParser.readValuesAs(new TypeReference<Map<String, Object>>() {});
        } else if (JsonToken.START_OBJECT.equals(firstToken)) {
            Map<String, Object> object = jsonParser.readValueAs(new TypeReference<Map<String, Object>>() {});
            objects = Iterators.singletonIterator(object);
        } else {
            throw new IOException("Expected JSON object or array of JSON objects");
        }
        List<PipelineDocument> docs = new ArrayList<>();
        while (objects.hasNext()) {
            Map<String, Object> jsonDoc = objects.next();
            PipelineDocument pipeDoc;
            // Objects that only use pipeline document keys are read as pipeline documents
            if (guessPipelineDocs.get() != null && guessPipelineDocs.get() && Sets.difference(jsonDoc.keySet(), PIPELINE_DOC_FIELD_SET).isEmpty()) {
                // Reached for an object like {"id":7,"fields":[]}, since Sets.difference against
                // the allowed keys is empty. An object like {"id":7,"name":"a"} leaves name over
                // and takes the generic branch; an empty object also lands here.
                Timer.Context tc = pipelineDocTimer.time();
                try {
                    pipeDoc = toPipelineDoc(jsonDoc);
                } catch (JsonParseException | JsonMappingException e) {
                    // Reached only when toPipelineDoc throws a Jackson parse or mapping error; the
                    // same map is then read as arbitrary JSON, still under the pipeline timer.
                    pipeDoc = handleArbitraryJson(jsonDoc);
                } finally {
                    tc.stop();
                }
            } else {
                Timer.Context tc = genericJsonTimer.time();
                try {
                    pipeDoc = handleArbitraryJson(jsonDoc);
                } finally {
                    tc.stop();
                }
            }
            // A null document is left out of the list rather than added.
            if (pipeDoc != null) {
                docs.add(pipeDoc);
            }
        }
        return docs;
    }

    /**
     * Builds a PipelineDocument from a JSON object with the id, fields, metadata and commands keys.
     * @param jsonDoc the JSON object
     * @return the PipelineDocument
     * @throws IOException
     */
    protected PipelineDocument toPipelineDoc(Map<String, Object> jsonDoc) throws IOException {
        PipelineDocument pipeDoc;
        //Step 1: Create the document
        if (jsonDoc.get("id") != null) {
            // The id is stringified, so a numeric id 42 becomes "42"; a null id is a missing one.
            pipeDoc = new PipelineDocument(jsonDoc.get("id").toString());
        } else {
            pipeDoc = new PipelineDocument(UUID.randomUUID().toString());
        }
        //Step 2: Add in the fields
        if (jsonDoc.containsKey("fields")) {
            // fields must be a list of objects with name and value; for example
            // [{"name":"title","value":"x"}] adds field title with value x. Each entry gets its
            // own addField call, repeated names included.
            List<Map<String, Object>> fields = (List<Map<String, Object>>) jsonDoc.get("fields");
            for (Map<String, Object> field : fields) {
                pipeDoc.addField((String) field.get("name"), field.get("value"));
            }
        }
        //Step 3: Add in the metadata
        if (jsonDoc.containsKey("metadata")) {
            // metadata must be a JSON object, and each of its entries becomes one metadata pair.
            Map<String, String> metadata = (Map<String, String>) jsonDoc.get("metadata");
            for(Map.Entry<String, String> entry : metadata.entrySet()) {
                pipeDoc.addMetadata(entry.getKey(), entry.getValue());
            }
        }
        //Step 4: Add in the commands
        if (jsonDoc.containsKey("commands")) {
            List<Map<String, Object>> commands = (List<Map<String, Object>>) jsonDoc.get("commands");
            for (Map<String, Object> command : commands) {
                // Each command is an object with a name and a params object that is passed on as
                // is; a command without params passes null.
                pipeDoc.addCommand((String) command.get("name"), (Map<String, String>)command.get("params"));
            }
        }
        return pipeDoc;
    }

    // Alternative binding that turns the map into a tree and lets the mapper build the
    // PipelineDocument through its own deserialization rules.
    protected PipelineDocument toPipelineDocByMapper(Map<String, Object> jsonDoc) throws IOException {
        ObjectNode tree = mapper.valueToTree(jsonDoc);
        return mapper.readValue(tree, PipelineDocument.class);
    }

    /**
     * Handle generic JSON documents and just assume everything should be a Field
     * @param jsonDoc The generic JSON Document. May be modified.
     * @return The PipelineDocumentObject
     */
    private PipelineDocument handleArbitraryJson(Map<String, Object> jsonDoc) {
        PipelineDocument pipeDoc;
        // The id is removed from the map before the loop so it is not also copied as a field; for
        // example {"id":3,"title":"x"} gives id "3" and one field, title.
        if (jsonDoc.get("id") != null) {
            pipeDoc = new PipelineDocument(jsonDoc.remove("id").toString());
        } else {
            // a null id is a missing one, and is not added as a field
            jsonDoc.remove("id");
            pipeDoc = new PipelineDocument(UUID.randomUUID().toString());
        }
        // Each remaining key becomes one field holding the value as Jackson bound it, with nested
        // maps and lists included.
        for (String key : jsonDoc.keySet()) {
            Object value = jsonDoc.get(key);
            pipeDoc.addField(key, value);
        }
        return pipeDoc;
    }
}
