/*
 * Carries the settings of the advanced boost stage: the context key holding boost ids and values,
 * the field to boost on, the boost method and param, and an optional ScaleRange of bounds for
 * scaling boost values. The constructor stores each argument exactly as given, so it neither
 * checks nor applies the allowed values and defaults in the schema annotations, and a missing JSON
 * property arrives as null. Equality and hashing combine the parent's result with all five fields,
 * and ScaleRange is compared by value.
 */
package com.ixsadex.apollojj.pipeline.query.config;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Config for the advanced boosting stage.
 */
@JsonTypeName("adv-boost")
@Annotations.Schema(type = "adv-boost", title = "Advanced Boosting", description = "Boosting stage that can boost based on context params or results from sub-query stage")
public class AdvancedBoostStageConfig extends StageConfig
{
    @Annotations.SchemaProperty(title = "Context Key", description = "The key name to read from context for boost id and values", required = true)
    public final String key;
    @Annotations.SchemaProperty(title = "Boost Field", description = "The field name to boost the values on", required = true)
    public final String boostFieldName;
    /**
     * Any string is accepted here, including one other than query-param or query-parser; only the
     * schema restricts it.
     */
    @Annotations.SchemaProperty(title = "Boost Method", description = "The boost method to use. query-parser should be chosen if defType!=edismax for main query", required = true, defaultValue = "query-param")
    @Annotations.StringProperty(allowedValues = {"query-param", "query-parser"})
    public final String boostingMethod;
    /**
     * As with boostingMethod, the boost-or-bq choice is enforced only by the schema, not by this
     * class.
     */
    @Annotations.SchemaProperty(title = "Boost Param", description = "'boost' multiplies scores by the boost values whereas 'bq' adds optional clauses to main query", required = true, defaultValue = "boost")
    @Annotations.StringProperty(allowedValues = {"boost", "bq"})
    public final String boostingParam;
    /**
     * Null when the config has no scaling, since the property is optional and nothing fills it in.
     */
    @Annotations.SchemaProperty(title = "Scale Boosts", description = "Scale the boost values to a [min,max] range", required = false)
    public final ScaleRange scaleRange;


    public AdvancedBoostStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("boostingMethod") String boostingMethod,
            @JsonProperty("boostingParam") String boostingParam,
            @JsonProperty("key") String key,
            @JsonProperty("boostFieldName") String boostFieldName,
            @JsonProperty("scaleRange") ScaleRange scaleRange
    )
    {
        super(id);
        this.boostingMethod = boostingMethod;
        this.boostingParam = boostingParam;
        this.key = key;
        this.boostFieldName = boostFieldName;
        this.scaleRange = scaleRange;
    }

    @JsonProperty("key")
    public String getKey()
    {
        return key;
    }

    @JsonProperty("boostingMethod")
    public String getBoostingMethod()
    {
        return boostingMethod;
    }

    @JsonProperty("boostFieldName")
    public String getBoostFieldName()
    {
        return boostFieldName;
    }

    @JsonProperty("boostingParam")
    public String getBoostingParam()
    {
        return boostingParam;
    }

    @JsonProperty("scaleRange")
    public ScaleRange getScaleRange()
    {
        return scaleRange;
    }

    @Override
    public String toString()
    {
        return "AdvancedBoostStageConfig{" +
               "key='" + key + '\'' +
               ", boostFieldName='" + boostFieldName + '\'' +
               ", boostingMethod='" + boostingMethod + '\'' +
               ", boostingParam='" + boostingParam + '\'' +
               '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {return true;}
        // Because the check uses getClass rather than instanceof, an instance of a subclass never
        // equals one of this class. The parent's equals runs before any field is compared.
        if (o == null || getClass() != o.getClass()) {return false;}
        if (!super.equals(o)) {return false;}

        AdvancedBoostStageConfig that = (AdvancedBoostStageConfig) o;

        // Each check treats two nulls as equal and null against a value as different.
        if (boostFieldName != null ? !boostFieldName.equals(that.boostFieldName) : that.boostFieldName != null) {return false;}
        if (boostingMethod != null ? !boostingMethod.equals(that.boostingMethod) : that.boostingMethod != null) {return false;}
        if (boostingParam != null ? !boostingParam.equals(that.boostingParam) : that.boostingParam != null) {return false;}
        if (key != null ? !key.equals(that.key) : that.key != null) {return false;}
        if (scaleRange != null ? !scaleRange.equals(that.scaleRange) : that.scaleRange != null) {return false;}

        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes the parent hash with the same five fields that equals compares. Each step
        // multiplies by 31 and adds 0 for a null field, so equal configs hash alike.
        int result = super.hashCode();
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (boostFieldName != null ? boostFieldName.hashCode() : 0);
        result = 31 * result + (boostingMethod != null ? boostingMethod.hashCode() : 0);
        result = 31 * result + (boostingParam != null ? boostingParam.hashCode() : 0);
        result = 31 * result + (scaleRange != null ? scaleRange.hashCode() : 0);
        return result;
    }

    /**
     * Holds the lower and upper bound for scaled boosts. The constructor stores both as given and
     * does not check that scaleMin is at most scaleMax.
     */
    public static class ScaleRange
    {
        @Annotations.SchemaProperty(title = "Minimum value of the scale range", required = true)
        private double scaleMin;
        @Annotations.SchemaProperty(title = "Maximum value of the scale range", required = true)
        private double scaleMax;

        @JsonCreator
        public ScaleRange(
                @JsonProperty("scaleMin") double scaleMin,
                @JsonProperty("scaleMax") double scaleMax
        )
        {
            this.scaleMin = scaleMin;
            this.scaleMax = scaleMax;
        }

        @Override
        public String toString()
        {
            return "ScaleRange{" +
                   "scaleMin=" + scaleMin +
                   ", scaleMax=" + scaleMax +
                   '}';
        }

        @JsonProperty("scaleMin")
        public double getScaleMin()
        {
            return scaleMin;
        }

        @JsonProperty("scaleMax")
        public double getScaleMax()
        {
            return scaleMax;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) {return true;}
            if (o == null || getClass() != o.getClass()) {return false;}

            ScaleRange that = (ScaleRange) o;

            // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which agrees with
            // the bit-based hashCode below.
            if (Double.compare(that.scaleMax, scaleMax) != 0) {return false;}
            if (Double.compare(that.scaleMin, scaleMin) != 0) {return false;}

            return true;
        }

        @Override
        public int hashCode()
        {
            long temp;
            // Folds each double's 64 bits into an int as Double.hashCode does. scaleMin 1.0 has
            // bits 0x3FF0000000000000, which folds to 0x3FF00000 (1072693248); that result is then
            // multiplied by 31 and added to the folded scaleMax.
            temp = Double.doubleToLongBits(scaleMin);
            int result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(scaleMax);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
