/*
 * Holds the settings for a stage that carries a start date, an end date and one nested stage
 * configuration. Jackson builds it through the annotated constructor and writes it back out
 * through the annotated getters. The values are stored as given, with no check that the start
 * precedes the end or that any value is non-null.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("if-date")
public class IfDateStageConfig extends StageConfig {

    /**
     * Each key constant feeds both the schema annotation and the JSON property name, so the schema
     * key and the JSON key stay identical.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String STAGE_CONFIG = "stage";

    @SchemaProperty(name= START_DATE, title = "Start Date")
    private final Date startDate;
    @SchemaProperty(name= END_DATE, title = "End Date")
    private final Date endDate;

    @SchemaProperty(name= STAGE_CONFIG, title = "Stage to Call")
    private final StageConfig stageConfig;

    @JsonCreator
    public IfDateStageConfig(@JsonProperty("id") String id, @JsonProperty(START_DATE) Date startDate, @JsonProperty(END_DATE) Date endDate, @JsonProperty(STAGE_CONFIG) StageConfig stageConfig) {
        super(id);
        this.startDate = startDate;
        this.endDate = endDate;
        this.stageConfig = stageConfig;
    }

    @JsonProperty(START_DATE)
    public Date getStartDate() {
        return startDate;
    }

    @JsonProperty(END_DATE)
    public Date getEndDate() {
        return endDate;
    }

    @JsonProperty(STAGE_CONFIG)
    public StageConfig getStageConfig() {
        return stageConfig;
    }
}
