/*
 * Holds the settings of a tika-parser pipeline stage, built by Jackson from JSON through the
 * single annotated constructor. Every setting arrives as a boxed value or reference so that an
 * absent JSON property shows up as null, and the constructor swaps each null for the same default
 * the schema annotation advertises. The CSV and TSV sub-configs fall back to the CsvTsvConfig
 * factory defaults. The fields are public and not final, so code holding the config can change
 * them after construction.
 */
package com.ixsadex.apollojj.pipeline.index.config.parse;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Configuration for the Tika parser
 */
@Annotations.Schema(type = "tika-parser", title = "Apache Tika Parser", description = "A stage that uses Apache Tika for parsing rich document formats like PDF, Word, etc." )
@JsonTypeName(value = "tika-parser")
public class TikaParserConfig extends StageConfig {

    /**
     * Each constant serves both as the JSON property name in the constructor and as the schema
     * property name, so renaming one changes the wire format and the schema together.
     */
    public final static String INCLUDE_IMAGES = "includeImages";
    public final static String FLATTEN_COMPOUND = "flattenCompound";
    public final static String ADD_FAILED_DOCS = "addFailedDocs";
    public final static String ADD_ORIGINAL_CONTENT = "addOriginalContent";
    public final static String CONTENT_FIELD = "contentField";
    public final static String DEFAULT_CONTENT_FIELD = "_raw_content_";
    public final static String RETURN_XML = "returnXml";
    public final static String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";
    public final static String CSV_CONFIG = "csvConfig";
    public final static String TSV_CONFIG = "tsvConfig";

    @Annotations.SchemaProperty (title = "Include images", name = INCLUDE_IMAGES, defaultValue = "false" )
    public boolean includeImages;

    @Annotations.SchemaProperty(title = "Flatten compound documents", name = FLATTEN_COMPOUND, defaultValue = "false")
    public boolean flattenCompound;

    @Annotations.SchemaProperty(title = "Add failed documents", name = ADD_FAILED_DOCS, defaultValue = "false")
    public boolean addFailedDocs;

    /**
     * Unlike the other flags, this one defaults to true, both in the schema and in the
     * constructor.
     */
    @Annotations.SchemaProperty(title = "Add original document content (raw bytes)", name = ADD_ORIGINAL_CONTENT, defaultValue = "true")
    public boolean addOriginalContent;

    @Annotations.SchemaProperty(title = "Field name where content (raw bytes) is expected", name = CONTENT_FIELD, defaultValue = DEFAULT_CONTENT_FIELD)
    public String contentField;

    @Annotations.SchemaProperty(title = "Return parsed content as XML or HTML", name = RETURN_XML, defaultValue = "false")
    public boolean returnXml;

    @Annotations.SchemaProperty(title = "Return original XML and HTML instead of Tika XML output", name = KEEP_ORIGINAL_STRUCTURE, defaultValue = "false")
    public boolean keepOriginalStructure;

    @Annotations.SchemaProperty(title = "Configuration for the CSV files parser", name = CSV_CONFIG)
    public CsvTsvConfig csvConfig;

    @Annotations.SchemaProperty(title = "Configuration for the TSV files parser", name = TSV_CONFIG)
    public CsvTsvConfig tsvConfig;



    @JsonCreator
    public TikaParserConfig(@JsonProperty("id") String id,
                            @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
                            @JsonProperty(FLATTEN_COMPOUND) Boolean flattenCompound,
                            @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
                            @JsonProperty(ADD_ORIGINAL_CONTENT) Boolean addOriginalContent,
                            @JsonProperty(CONTENT_FIELD) String contentField,
                            @JsonProperty(RETURN_XML) Boolean returnXml,
                            @JsonProperty(KEEP_ORIGINAL_STRUCTURE) Boolean keepOriginalStructure,
                            @JsonProperty(CSV_CONFIG) CsvTsvConfig csvConfig,
                            @JsonProperty(TSV_CONFIG) CsvTsvConfig tsvConfig
    ) {
        super(id);
        // Example: for JSON {"id":"t1","addOriginalContent":false} the other five flags become
        // false, addOriginalContent stays false, and contentField becomes "_raw_content_".
        this.includeImages = includeImages == null ? false : includeImages.booleanValue();
        this.flattenCompound = flattenCompound == null ? false : flattenCompound.booleanValue();
        this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs.booleanValue();
        // This fallback must match defaultValue = "true" on the field, or the schema and the
        // parsed config would disagree.
        this.addOriginalContent = addOriginalContent == null ? true : addOriginalContent.booleanValue();
        this.contentField = contentField != null ? contentField : DEFAULT_CONTENT_FIELD;
        this.returnXml = returnXml == null ? false : returnXml.booleanValue();
        this.keepOriginalStructure = keepOriginalStructure == null ? false : keepOriginalStructure.booleanValue();
        // A missing csvConfig becomes a fresh default: comma delimiter, double quote as quote and
        // escape, '#' comments, "<NULL>" and "<EMPTY>" markers, PARSE headers and skipped empty
        // lines.
        this.csvConfig = csvConfig != null ? csvConfig : CsvTsvConfig.getDefaultCsvConfig();
        // The TSV default uses a backslash escape; its tab delimiter is fixed inside CsvTsvConfig
        // and cannot be set.
        this.tsvConfig = tsvConfig != null ? tsvConfig : CsvTsvConfig.getDefaultTsvConfig();
    }

}
