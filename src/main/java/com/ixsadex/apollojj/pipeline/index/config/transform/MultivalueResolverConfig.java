/*
 * Holds the settings of a pipeline stage that reduces multi-valued fields to a single value, with
 * lists that map names to a ResolverStrategy or field names to a creator name. Jackson builds it
 * through the @JsonCreator constructor, which turns each null or empty list into an empty list and
 * each other list into an unmodifiable copy. The three getters use the same JSON property names as
 * the constructor, so a written config reads back the same way. ResolverStrategy reads and writes
 * its constants in lower case, for example "pick_first".
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.annotate.JsonValue;

@JsonTypeName("multivalue-resolver")
@Annotations.Schema(type = "multivalue-resolver", 
  title = "Multi-value Resolver", description = "Resolve multi-valued fields into a single value based on rules")
public class MultivalueResolverConfig extends StageConfig {

    @Annotations.SchemaProperty(title = "Type Strategies", description = "Mapping of types to a strategy. These supersede field strategies.", name = "typeStrategy")
    public final List<FieldAndResolverStrategy> typeStrategy;

    @Annotations.SchemaProperty(title = "Type Strategies", description = "Mapping of types to a strategy. These supersede field strategies.", name = "typeStrategy2")
    public List<FieldAndResolverStrategy> typeStrategy2;

    @Annotations.SchemaProperty(title = "Field Strategies", description = "Mapping of fields to a strategy", name = "fieldStrategy")
    public final List<FieldAndResolverStrategy> fieldStrategy;

    @Annotations.SchemaProperty(title = "Creator Strategies", description = "Mapping of fields to a 'creator' name", name = "creatorStrategy")
    public final List<FieldAndCreator> creatorStrategy;

    @JsonCreator
    public MultivalueResolverConfig(@JsonProperty("id") String id,
                                    @JsonProperty("typeStrategy") List<FieldAndResolverStrategy> typeStrategy,
                                    @JsonProperty("fieldStrategy") List<FieldAndResolverStrategy> fieldStrategy,
                                    @JsonProperty("creatorStrategy") List<FieldAndCreator> creatorStrategy)
    {
        super(id);
        // Null and empty input both become the shared immutable empty list, so readers can iterate
        // without a null check, and any attempt to add to it throws UnsupportedOperationException.
        if (typeStrategy == null || typeStrategy.isEmpty()) {
            this.typeStrategy = Collections.emptyList();
        } else {
            // Copying into a new ArrayList before wrapping means later changes to the caller's
            // list do not show through this field.
            this.typeStrategy = Collections.unmodifiableList(new ArrayList<>(typeStrategy));
        }
        if (fieldStrategy == null || fieldStrategy.isEmpty()) {
            this.fieldStrategy = Collections.emptyList();
        } else {
            this.fieldStrategy = Collections.unmodifiableList(new ArrayList<>(fieldStrategy));
        }
        if (creatorStrategy == null || creatorStrategy.isEmpty()) {
            this.creatorStrategy = Collections.emptyList();
        } else {
            this.creatorStrategy = Collections.unmodifiableList(new ArrayList<>(creatorStrategy));
        }
    }

    @JsonProperty("typeStrategy")
    public List<FieldAndResolverStrategy> getTypeStrategy() {
        return typeStrategy;
    }

    @JsonProperty("fieldStrategy")
    public List<FieldAndResolverStrategy> getFieldStrategy() {
        return fieldStrategy;
    }

    @JsonProperty("creatorStrategy")
    public List<FieldAndCreator> getCreatorStrategy() {
        return creatorStrategy;
    }

    /**
     * These three names equal the JSON property names used by the constructor and getters above.
     */
    public static final String CREATOR_STRATEGY = "creatorStrategy";
    public static final String FIELD_STRATEGY = "fieldStrategy";
    public static final String TYPE_STRATEGY = "typeStrategy";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String FLOAT = "float";
    public static final String DOUBLE = "double";
    public static final String STRING = "string";

    /**
     * One name-to-strategy entry, used by both typeStrategy and fieldStrategy; the constructor
     * checks neither value, so an absent JSON property leaves that field null.
     */
    public static class FieldAndResolverStrategy
    {
        @Annotations.SchemaProperty(title = "Field Name", required = true)
        final String fieldName;

        /**
         * The default named here is schema metadata only; the constructor does not apply it, so a
         * missing resolverStrategy stays null.
         */
        @Annotations.SchemaProperty(title = "Resolver Strategy", required = true,
                defaultValue="pick_first")
        final ResolverStrategy resolverStrategy;

        @JsonCreator
        public FieldAndResolverStrategy(@JsonProperty("fieldName") String fieldName,
                @JsonProperty("resolverStrategy") ResolverStrategy resolverStrategy)
        {
            this.fieldName = fieldName;
            this.resolverStrategy = resolverStrategy;
        }

        public String getFieldName() {
            return fieldName;
        }

        public ResolverStrategy getResolverStrategy() {
            return resolverStrategy;
        }
    }

    /**
     * One field-name-to-creator-name entry for creatorStrategy; as with the strategy entry, the
     * constructor stores whatever it is given, including null.
     */
    public static class FieldAndCreator
    {
        @Annotations.SchemaProperty(title = "Field Name", required = true)
        final String fieldName;

        @Annotations.SchemaProperty(title = "Creator Name", required = true)
        final String creatorName;

        @JsonCreator
        public FieldAndCreator(@JsonProperty("fieldName") String fieldName,
                @JsonProperty("creatorName") String creatorName)
        {
            this.fieldName = fieldName;
            this.creatorName = creatorName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getCreatorName() {
            return creatorName;
        }

    }

    public static enum ResolverStrategy {
        PICK_FIRST,
        PICK_LAST,
        PICK_BY_CREATOR,
        CONCATENATE_UNIQUE,
        PICK_MIN,
        PICK_MAX,
        DEFAULT;

        /**
         * Upper-cases with Locale.ROOT so the mapping does not depend on the JVM's default locale,
         * and "pick_max" or "Pick_Max" both give PICK_MAX; an unknown name makes valueOf throw
         * IllegalArgumentException, and a null value throws NullPointerException.
         */
        @JsonCreator
        public static ResolverStrategy create(String value) {
            return valueOf(value.toUpperCase(Locale.ROOT));
        }

        @JsonValue
        @Override
        public String toString() {
            // Lower-casing the constant name yields the JSON form, e.g. CONCATENATE_UNIQUE becomes
            // "concatenate_unique", which create accepts back; the same text appears wherever the
            // constant is turned into a string.
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }
}
