/*
 * Normalises a raw signal event into a fixed field layout. process first pulls each known signal
 * field out of the message through removeField, which accepts several alias names. It then
 * validates the type, possibly discarding the event by returning null, and fills in the id and
 * timestamp. Next it optionally flattens nested values into a new document, and finally writes
 * back the type, timestamp, flag, cleaned query, merged filter queries and params fields. The
 * known fields are removed before flattening, so they are not copied into the flattened document
 * and appear only under the names written at the end.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.common.util.QueryUtil;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.SignalFormatterConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.solr.common.util.DateUtil;

@Stage
public class SignalFormatterStage extends SimpleIndexStage<SignalFormatterConfig> {
    @Override
    public PipelineDocument process(PipelineContext context, SignalFormatterConfig stageConfig, PipelineDocument message, StageCallback<PipelineDocument> callback) throws Exception {
        // pull out the known signal fields
        PipelineField idField = removeField(message, "id");
        // Aliases are tried in order, and the first with a non-null value is taken. With "count"
        // absent and both "params.count" and "count_i" present, params.count is used and count_i
        // stays in the document.
        PipelineField typeField = removeField(message, "type", "type_s");
        PipelineField timestampField = removeField(message, "timestamp", "timestamp_dt");
        PipelineField countField = removeField(message, "count", "params.count", "count_i");
        PipelineField weightField = removeField(message, "weight", "params.weight", "weight_d");
        PipelineField flagField = removeField(message, "flag_s");
        PipelineField docIdField = removeField(message, "docId", "params.docId", "doc_id_s");
        PipelineField userIdField = removeField(message, "userId", "params.userId", "user_id_s");
        PipelineField sessionIdField = removeField(message, "sessionId", "params.sessionId", "session_id_s");

        // event type
        String type = typeField != null ? String.valueOf(typeField.getValue()).trim() : null;
        // A missing or blank type either discards the event with a null return or, when
        // undefinedType is configured, is replaced by it. An empty allowed-types set accepts every
        // type.
        if (type == null || type.isEmpty()) {
            if (stageConfig.getUndefinedType() == null) {
                callback.report(message, "undefinedType.discard", this, context, stageConfig);
                return null;
            } else {
                type = stageConfig.getUndefinedType();
                callback.report(message, "undefinedType.set", this, context, stageConfig);
            }
        } else {
            if (!stageConfig.getAllowedTypesSet().isEmpty()) {
                if (!stageConfig.getAllowedTypesSet().contains(type)) {
                    callback.report(message, "allowedTypes.discard." + type, this, context, stageConfig);
                    return null;
                }
            }
        }
        // id
        if (message.getId() == null) {
            if (idField != null) {
                message.setId(String.valueOf(idField.getValue()));
            } else {
                // no id given, assign a random one
                message.setId(UUID.randomUUID().toString());
                callback.report(message, "id.set", this, context, stageConfig);
            }
        }

        Date timestamp = null;
        if (timestampField != null && timestampField.getValue() != null) {
            Object o = timestampField.getValue();
            // Numbers are read as epoch milliseconds, and other values are parsed as date strings
            // with Solr's DateUtil. An unparsable string falls back to the current time and is
            // reported under the same key as a missing timestamp.
            if (o instanceof Date) {
                timestamp = (Date)timestampField.getValue();
            } else if (o instanceof Number) {
                timestamp = new Date(((Number)o).longValue());
            } else {
                try {
                    timestamp = DateUtil.parseDate(String.valueOf(o));
                } catch (Exception e) {
                    callback.report(message, "timestamp.set", this, context, stageConfig);
                    timestamp = new Date(); // now
                }
            }
        } else {
            timestamp = new Date(); // now
            callback.report(message, "timestamp.set", this, context, stageConfig);
        }

        // check if we need to flatten
        PipelineDocument result;
        // The flattened document keeps the message's id, metadata and commands but rebuilds its
        // fields from getFlattenedFields, so nested values turn into dotted names.
        if (stageConfig.isFlatten()) {
            result = new PipelineDocument(message.getId());
            result.setMetadata(message.getMetadata());
            result.addCommands(message.getCommands());
            for (PipelineField f : message.getFlattenedFields()) {
                flatten(result, f.getName(), f.getValue(), f.getAnnotations(), f.getMetadata());
            }
        } else {
            result = message;
        }
        // These fields are written after flattening, so they overwrite any same-named fields
        // produced from the message.
        result.setField("type", type);
        result.setField("timestamp", timestamp);
        if (flagField != null) {
            result.setField("flag_s", flagField.getValue());
        } else {
            result.setField("flag_s", "event");
        }
        // possibly adjust query field
        PipelineField origQField = removeField(result, "params.query", "query_s");
        if (origQField != null && origQField.getValue() != null) {
            // keep the original query under a different name
            String origQ = String.valueOf(origQField.getValue());
            String q = QueryUtil.cleanup(origQ, true, false);
            result.setField("params.query", q);
            result.setField("query_orig_s", origQ);
        }
        // possibly adjust filter queries
        List<PipelineField> filters = removeFields(result, "params.filterQueries", "filters_s");
        // Filter values may be single values or collections, and all are gathered as strings. They
        // are cleaned, empty and duplicate results are dropped, and the rest are sorted and joined
        // with " $ ", each cleaned filter also going into filters_orig_ss. If every filter cleans
        // to empty, nothing is written back and the original filters are gone. Example: "b:2",
        // "a:1", "b:2" become "a:1 $ b:2" when cleanup leaves them as they are.
        if (!filters.isEmpty()) {
            ArrayList<String> fqs = new ArrayList<>();
            // collect all filter query values
            Collection<String> filterQueries = new ArrayList<>();
            for (PipelineField f : filters) {
                Object o = f.getValue();
                if (o instanceof Collection) {
                    for (Object v : (Collection)o) {
                        filterQueries.add(String.valueOf(v));
                    }
                } else {
                    filterQueries.add(String.valueOf(o));
                }
            }
            // clean up and drop empty or duplicate filters
            Set<String> fqSet = new HashSet<>();
            for (String fq : filterQueries) {
                String fqClean = QueryUtil.cleanup(fq, true, false);
                if (fqClean.length() > 0 && !fqSet.contains(fqClean)) {
                    fqSet.add(fqClean);
                    fqs.add(fqClean);
                }
            }
            if (!fqs.isEmpty()) {
                Collections.sort(fqs);
                StringBuilder sb = new StringBuilder();
                for (String fq : fqs) {
                    if (sb.length() > 0) {
                        sb.append(" $ ");
                    }
                    sb.append(fq);
                    result.addField("filters_orig_ss", fq);
                }
                // reset
                result.setField("params.filterQueries", sb.toString());
            }
        }
        // A missing count defaults to 1, while weight, docId, userId and sessionId are written
        // only when present.
        if (countField != null) {
            result.addField("params.count", countField.getValue());
        } else {
            result.addField("params.count", 1);
        }
        if (weightField != null) {
            result.addField("params.weight", weightField.getValue());
        }
        if (docIdField != null) {
            result.addField("params.docId", docIdField.getValue());
        }
        if (userIdField != null) {
            result.addField("params.userId", userIdField.getValue());
        }
        if (sessionIdField != null) {
            result.addField("params.sessionId", sessionIdField.getValue());
        }
        return result;
    }

    /**
     * Recursively expands a value. Map entries extend the name with "." plus the cleaned key, with
     * runs of whitespace and dots replaced by "_". Collection and array elements become repeated
     * values under the same name, and nulls are dropped. Every leaf carries the original field's
     * annotations and metadata. Example: "params" holding {"user name": "x"} yields
     * params.user_name = "x" when cleanup keeps the key as is.
     */
    private void flatten(PipelineDocument result, String name, Object v, List<Annotation> annotations, Map<String, String> metadata) {
        if (v == null) {
            return;
        }
        if (v instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>)v).entrySet()) {
                // replace whitespace and dots with _
                String safeName = QueryUtil.cleanup(String.valueOf(e.getKey()), false, false).replaceAll("[\\s\\.]+", "_");
                flatten(result, name + "." + safeName, e.getValue(), annotations, metadata);
            }
        } else if (v instanceof Collection) {
            for (Object o : (Collection)v) {
                flatten(result, name, o, annotations, metadata);
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[])v) {
                flatten(result, name, o, annotations, metadata);
            }
        } else {
            PipelineField f = new PipelineField(name, v, annotations);
            f.setMetadata(metadata);
            result.addField(f);
        }
    }

    /**
     * Returns the first field of the first alias whose first field has a non-null value. All
     * fields under that alias are removed, other aliases stay in place, and null is returned if no
     * alias qualifies.
     */
    private PipelineField removeField(PipelineDocument doc, String... names) {
        for (String n : names) {
            PipelineField f = doc.getFirstField(n);
            if (f != null && f.getValue() != null) {
                doc.removeFields(n);
                return f;
            }
        }
        return null;
    }

    /**
     * Like removeField, but returns every field under the first alias that has any fields,
     * whatever their values, or an empty list.
     */
    private List<PipelineField> removeFields(PipelineDocument doc, String... names) {
        for (String n : names) {
            List<PipelineField> fields = doc.getFields(n);
            if (!fields.isEmpty()) {
                doc.removeFields(n);
                return fields;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public Class<SignalFormatterConfig> getStageConfigClass() {
        return SignalFormatterConfig.class;
    }
}
