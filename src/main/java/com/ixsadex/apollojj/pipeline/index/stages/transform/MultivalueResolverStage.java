/*
 * Collapses every field that holds two or more values into a single value, chosen by a strategy
 * from the stage config. process picks the strategy per field: the per-field list wins whenever it
 * is non-empty, otherwise the per-type list is looked up by the type of the field's last value. A
 * missing choice falls back to DEFAULT, which leaves the field untouched. The chosen helper
 * (first, last, by creator, space-joined unique strings, numeric min or max) returns the
 * replacement, and a null result also leaves the field as it was.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.MultivalueResolverConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Stage
public class MultivalueResolverStage extends SimpleIndexStage<MultivalueResolverConfig> {
    @Override
    public Class<MultivalueResolverConfig> getStageConfigClass() {
        return MultivalueResolverConfig.class;
    }

    @Override
    public PipelineDocument process(PipelineContext context, MultivalueResolverConfig config, PipelineDocument doc, StageCallback<PipelineDocument> callback) throws Exception {
        Set<String> fields = doc.getFieldNames();
        for (String field : fields) {
            List<Object> values = doc.getFieldValues(field);
            // Fields with zero or one value need no resolving, so only lists of size two or more
            // reach the strategy lookup.
            if (values != null && values.size() != 0 && values.size() != 1) {
                //resolve...
                Map<String, MultivalueResolverConfig.ResolverStrategy> fieldStrategies = mapify(config.getFieldStrategy());
                Map<String, MultivalueResolverConfig.ResolverStrategy> typeStrategies = mapify(config.getTypeStrategy());
                MultivalueResolverConfig.ResolverStrategy strategy = null;
                // Once any field strategy is configured, type strategies are ignored entirely,
                // even for fields not named in the field list; those fields then fall to DEFAULT.
                if (!fieldStrategies.isEmpty()) {
                    strategy = fieldStrategies.get(field);
                } else if (!typeStrategies.isEmpty()) {
                    strategy = getTypeStrategy(values, typeStrategies);
                }
                // A null here comes from a field absent from the field map, or from a value type
                // with no entry in the type map.
                if (strategy == null)
                {
                    strategy = MultivalueResolverConfig.ResolverStrategy.DEFAULT;
                }
                Object object = null;
                switch (strategy)
                {
                    case PICK_FIRST:
                        object = pickFirst(values);
                        break;
                    case PICK_LAST:
                        object = pickLast(values);
                        break;
                    case PICK_BY_CREATOR:
                        // Creator resolution needs the field objects with their metadata, not just
                        // the raw values.
                        List<PipelineField> pFields = doc.getFields(field);
                        object = pickByCreator(field, pFields, config.getCreatorStrategy());
                        break;
                    case CONCATENATE_UNIQUE:
                        object = concatenateUnique(values);
                        break;
                    case PICK_MIN:
                        object = pickMin(values);
                        break;
                    case PICK_MAX:
                        object = pickMax(values);
                        break;
                    case DEFAULT:
                        // DEFAULT skips to the next field, so its values stay as they were.
                        continue;
                }
                // Helpers return null when they cannot decide: no creator config, no matching
                // creator, or a non-numeric min/max. The field then keeps all its values;
                // otherwise setField replaces them with the single result.
                if (object != null)
                {
                    doc.setField(field, object);
                }
            }
        }
        return doc;

    }

    /**
     * Turns the config's name/strategy pairs into a lookup map. A null or empty list yields an
     * empty immutable map, and when a name appears twice the later pair overwrites the earlier
     * one.
     */
    private Map<String, MultivalueResolverConfig.ResolverStrategy> mapify(List<MultivalueResolverConfig.FieldAndResolverStrategy> strategyList) {
        if (strategyList == null || strategyList.isEmpty())
        {
            return Collections.emptyMap();
        }
        Map<String, MultivalueResolverConfig.ResolverStrategy> map = new HashMap<>();
        for (MultivalueResolverConfig.FieldAndResolverStrategy fieldAndResolverStrategy : strategyList) {
            map.put(fieldAndResolverStrategy.getFieldName(), fieldAndResolverStrategy.getResolverStrategy());
        }
        return map;
    }

    private Object pickFirst(List<Object> values) {
        return values.get(0);
    }

    private Object pickLast(List<Object> values) {
        return values.get(values.size() - 1);
    }

    /**
     * Returns the value of the field whose metadata "creator" entry equals the creator configured
     * for this field name. If no creator is configured for the name, it instead matches fields
     * whose metadata has no "creator" entry. Fields with null or empty metadata never match. The
     * loop continues after a match, so the last match wins: creators a, b, a with creator "a" give
     * the third value.
     */
    private Object pickByCreator(String fieldName, List<PipelineField> fields, List<MultivalueResolverConfig.FieldAndCreator> creatorStrategy) {
        if (creatorStrategy == null) {
            return null;
        }
        String creator = getCreator(fieldName, creatorStrategy);
        Object result = null;
        for (PipelineField pf : fields) {
            if (pf == null)
            {
                continue;
            }
            Map<String, String> metadata = pf.getMetadata();
            if (metadata != null && metadata.size() != 0) {
                String createdBy = metadata.get("creator");
                if (creator == null) {
                    if (createdBy == null) {
                        result = pf.getValue();
                    }
                } else {
                    if (creator.equals(createdBy)) {
                        result = pf.getValue();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans in list order and returns the creator of the first entry for this field name, or null
     * if there is none.
     */
    private String getCreator(String fieldName, List<MultivalueResolverConfig.FieldAndCreator> fieldAndCreators) {
        for (MultivalueResolverConfig.FieldAndCreator fieldAndCreator : fieldAndCreators) {
            if (fieldAndCreator.getFieldName().equals(fieldName)) {
                return fieldAndCreator.getCreatorName();
            }
        }
        return null;
    }

    /**
     * Joins the string forms of the non-null values with single spaces, keeping only the first
     * occurrence of each in list order. For example, "a", "b", "a", 1 give "a b 1". If every value
     * is null the result is the empty string, which is non-null and so still replaces the field.
     */
    private Object concatenateUnique(List<Object> values) {
        String space = " ";
        Set<String> uniques = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        for (Object object : values) {
            if (object == null)
            {
                continue;
            }
            String string = String.valueOf(object);
            if (!uniques.contains(string)) {
                uniques.add(string);
                // The first unique value gets no leading separator; every later one is preceded by
                // a space.
                if (uniques.size() == 1) {
                } else {
                    sb.append(space);
                }
                sb.append(string);
            }
        }
        return sb.toString();
    }

    /**
     * The type of the last value picks the numeric helper. A last value that is not Integer, Long,
     * Float or Double yields null, and the field is left unchanged.
     */
    private Object pickMin(List<Object> values) {
        Object last = values.get(values.size() - 1);
        Object result = null;
        if (last instanceof Integer)
        {
            result = getMinInt(values);
        } else if (last instanceof Long)
        {
           result = getMinLong(values);
        }else if (last instanceof Float)
        {
           result = getMinFloat(values);
        }else if (last instanceof Double)
        {
            result = getMinDouble(values);
        }
        return result;
    }

    private Object pickMax(List<Object> values) {
        Object last = values.get(values.size() - 1);
        Object result = null;
        if (last instanceof Integer)
        {
            result = getMaxInt(values);
        } else if (last instanceof Long)
        {
            result = getMaxLong(values);
        }else if (last instanceof Float)
        {
            result = getMaxFloat(values);
        }else if (last instanceof Double)
        {
            result = getMaxDouble(values);
        }
        return result;
    }

    /**
     * Every value is cast to the type chosen from the last element, so all values must be non-null
     * and of that same type for the cast and unboxing to succeed. The strict comparison keeps the
     * earlier value on ties. Example: 7, 3, 5 gives 3.
     */
    private Integer getMinInt(List<Object> values) {
        Integer min = null;
        for (Object value : values)
        {
            Integer intValue = (Integer)value;
            if (min == null)
            {
                min = intValue;
            } else
            {
                if (intValue<min)
                {
                    min = intValue;
                }
            }
        }
        return min;
    }

    private Long getMinLong(List<Object> values) {
        Long min = null;
        for (Object value : values)
        {
            Long longValue = (Long)value;
            if (min == null)
            {
                min = longValue;
            } else
            {
                if (longValue<min)
                {
                    min = longValue;
                }
            }
        }
        return min;
    }
    private Float getMinFloat(List<Object> values) {
        Float min = null;
        for (Object value : values)
        {
            Float floatValue = (Float)value;
            if (min == null)
            {
                min = floatValue;
            } else
            {
                if (floatValue<min)
                {
                    min = floatValue;
                }
            }
        }
        return min;
    }
    private Double getMinDouble(List<Object> values) {
        Double min = null;
        for (Object value : values)
        {
            Double doubleValue = (Double)value;
            if (min == null)
            {
                min = doubleValue;
            } else
            {
                if (doubleValue<min)
                {
                    min = doubleValue;
                }
            }
        }
        return min;
    }
    /**
     * Mirror of the minimum helpers, keeping the larger value under the same casting rule.
     * Example: 7, 3, 9 gives 9.
     */
    private Integer getMaxInt(List<Object> values) {
        Integer max = null;
        for (Object value : values)
        {
            Integer intValue = (Integer)value;
            if (max == null)
            {
                max = intValue;
            } else
            {
                if (intValue>max)
                {
                    max = intValue;
                }
            }
        }
        return max;
    }
    private Long getMaxLong(List<Object> values) {
        Long max = null;
        for (Object value : values)
        {
            Long longValue = (Long)value;
            if (max == null)
            {
                max = longValue;
            } else
            {
                if (longValue>max)
                {
                    max = longValue;
                }
            }
        }
        return max;
    }
    private Float getMaxFloat(List<Object> values) {
        Float max = null;
        for (Object value : values)
        {
            Float floatValue = (Float)value;
            if (max == null)
            {
                max = floatValue;
            } else
            {
                if (floatValue>max)
                {
                    max = floatValue;
                }
            }
        }
        return max;
    }
    private Double getMaxDouble(List<Object> values) {
        Double max = null;
        for (Object value : values)
        {
            Double doubleValue = (Double)value;
            if (max == null)
            {
                max = doubleValue;
            } else
            {
                if (doubleValue>max)
                {
                    max = doubleValue;
                }
            }
        }
        return max;
    }

    /**
     * Maps the Java type of the last value to a config type key and looks it up. A known type with
     * no entry returns null, and any other type, such as Boolean, keeps DEFAULT. Either way
     * process ends up with DEFAULT and leaves the field unchanged.
     */
    private MultivalueResolverConfig.ResolverStrategy getTypeStrategy(List<Object> values, Map<String, MultivalueResolverConfig.ResolverStrategy> typeStrategy)
    {
        Object last = values.get(values.size() - 1);
        MultivalueResolverConfig.ResolverStrategy s = MultivalueResolverConfig.ResolverStrategy.DEFAULT;
        if (last instanceof Integer)
        {
            s = typeStrategy.get(MultivalueResolverConfig.INTEGER);
        }else if (last instanceof Long)
        {
            s = typeStrategy.get(MultivalueResolverConfig.LONG);
        }else if (last instanceof Float)
        {
            s = typeStrategy.get(MultivalueResolverConfig.FLOAT);
        }else if (last instanceof Double)
        {
            s = typeStrategy.get(MultivalueResolverConfig.DOUBLE);
        } else if (last instanceof String)
        {
            s = typeStrategy.get(MultivalueResolverConfig.STRING);
        }
        return s;
    }
}
