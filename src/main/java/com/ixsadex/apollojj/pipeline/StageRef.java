/*
 * Stage config under the Jackson type name "ref" that holds a required id and a read-only map of
 * stage parameters. Its equality looks only at id and parameters, so skip, condition and label
 * never make two refs unequal.
 */
package com.ixsadex.apollojj.pipeline;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("ref")
public class StageRef extends StageConfig {

    private final Map<String, Object> stageParams;

    public StageRef(String stageId, Map<String, Object> stageParams, Boolean skip) {
        this(stageId, stageParams, skip, null);
    }

    @JsonCreator
    public StageRef(@JsonProperty("id") String stageId,
                    @JsonProperty("stageParams") Map<String, Object> stageParams,
                    @JsonProperty("skip") Boolean skip,
                    @JsonProperty("condition") String condition) {
        // The super call has to come first, so the null check follows it; since no label is
        // passed, the base constructor sets the label to the type name "ref".
        super(stageId, skip, condition);
        if (stageId == null) {
            throw new IllegalArgumentException("id must not be null");
        }

        // stageParams are optional for a ref
        if (stageParams != null) {
            // The caller's map is wrapped, not copied, so later changes to it still show through
            // getStageParams.
            this.stageParams = Collections.unmodifiableMap(stageParams);
        } else {
            // never null, so equals and hashCode can rely on it
            this.stageParams = Collections.emptyMap();
        }
    }

    public Map<String, Object> getStageParams() {
        return stageParams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StageRef stageRef = (StageRef) o;

        // Type needs no comparison here: the class check above already fixes it to "ref" on both
        // sides.
        if (!id.equals(stageRef.id)) return false;
        if (!stageParams.equals(stageRef.stageParams)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + stageParams.hashCode();
        return result;
    }
}
