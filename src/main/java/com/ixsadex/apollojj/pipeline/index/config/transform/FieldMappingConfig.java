/*
 * Holds a list of field mapping rules, plus an optional rule for fields that no other rule names,
 * and compiles each rule once at construction into a form that can test and rename field names.
 * Each rule gives a source, which is either a literal name or a regex between slashes, along with
 * a target and an operation. A rule that fails its checks is logged and dropped, so the compiled
 * list can be shorter than the configured one. Jackson reads and writes only the raw rules; the
 * compiled forms are hidden from JSON.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.annotate.JsonValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName("field-mapping")
@Schema(type = "field-mapping", title = "Field Mapper", description = "Add, copy, move, or delete fields on a document")
public class FieldMappingConfig extends StageConfig {
  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingConfig.class);

  @SchemaProperty(title = "Field Mappings")
  private final List<FieldMappingRule> mappings;

  private static final String UNMAPPED = "unmapped";

  @SchemaProperty(title="Unmapped fields mapping", name=UNMAPPED)
  private final FieldMappingRule unmapped;

  private final List<CompiledFieldMappingRule> compiledMappings;
  private final CompiledFieldMappingRule compiledUnmapped;

  @JsonCreator
  public FieldMappingConfig(
      @JsonProperty("id")String id,
      @JsonProperty("mappings") List<FieldMappingRule> mappings,
      @JsonProperty(UNMAPPED) FieldMappingRule unmapped)
  {
    super(id);

    if (mappings != null) {
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      this.mappings = Collections.emptyList();
    }

    this.unmapped = unmapped;
    // The fallback rule goes through the same checks as the others. If it fails, getUnmapped still
    // returns it while getCompiledUnmapped returns null.
    if (unmapped != null) {
      compiledUnmapped = CompiledFieldMappingRule.compile(unmapped);
    } else {
      compiledUnmapped = null;
    }

    List<CompiledFieldMappingRule> compiled = new ArrayList<CompiledFieldMappingRule>(this.mappings.size());
    // The compiled list keeps the configured order, minus the rules that compile rejected.
    for (FieldMappingRule r : this.mappings) {
      CompiledFieldMappingRule cr = CompiledFieldMappingRule.compile(r);
      if (cr != null) {
        compiled.add(cr);
      }
    }    

    compiledMappings = Collections.unmodifiableList(compiled);
  }

  @JsonProperty("mappings")
  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty(UNMAPPED)
  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @JsonIgnore
  public List<CompiledFieldMappingRule> getCompiledMappings() {
    return compiledMappings;
  }

  @JsonIgnore
  public CompiledFieldMappingRule getCompiledUnmapped() {
    return compiledUnmapped;
  }

  public static class FieldMappingRule {
    @SchemaProperty(title = "Source Field", required = true)
    private final String source;

    @SchemaProperty(title = "Target Field")
    private final String target;

    @SchemaProperty(title = "Mapping Type", defaultValue = "copy")
    private final Operation operation;

    @JsonCreator
    public FieldMappingRule(
        @JsonProperty("source") String source,
        @JsonProperty("target") String target,
        @JsonProperty("operation") Operation operation)
    {
      this.source = source;
      this.target = target;
      this.operation = operation;
    }

    @JsonProperty("source")
    public String getSource() {
      return source;
    }

    @JsonProperty("target")
    public String getTarget() {
      return target;
    }

    @JsonProperty("operation")
    public Operation getOperation() {
      return operation;
    }

    @Override
    public String toString() {
      return "FieldMappingRule [source=" + source + ", target=" + target
          + ", operation=" + operation + "]";
    }
  }

  public enum Operation {
    COPY, MOVE, DELETE, SET, ADD, KEEP;

    @JsonCreator
    public static Operation create(String value) {
      // Accepts any letter case, so "Move" and "MOVE" both give MOVE. An unknown name throws
      // IllegalArgumentException, and a null value throws NullPointerException.
      return valueOf(value.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase();
    }
  }

  public static class CompiledFieldMappingRule {
    public final String source;
    public final Pattern sourcePattern;
    public final String target;
    public final boolean regexSource;
    public final Operation op;

    /**
     * Throws for a null or empty source. It also throws for COPY or MOVE without a target, since
     * those two need somewhere to put the value; the other operations may leave the target null.
     */
    public CompiledFieldMappingRule(String s, String t, Operation op) throws Exception {
      if (s == null || s.length() == 0) {
        throw new Exception("Empty source");
      }

      if (s.length() > 2 && s.charAt(0) == '/' && s.charAt(s.length()-1) == '/') {
        // regex
        sourcePattern = Pattern.compile(s.substring(1, s.length()-1));
        regexSource = true;
        source = null;
      } else {
        // simple string match
        source = s;
        regexSource = false;
        sourcePattern = null;
      }

      target = t;
      if ((op == Operation.COPY || op == Operation.MOVE)  && target == null)
        throw new Exception("Empty target and operation is '"+op+"'");

      this.op = op;
    }

    /**
     * A regex must match the whole name, not just part of it. A literal source is compared with
     * the trimmed name, ignoring case, so " Title " matches the source "title", and a null name is
     * treated as empty.
     */
    public boolean matches(String name) {
      if (regexSource) {
        Matcher m = sourcePattern.matcher(name);
        return m.matches();
      } else {
        name = name != null ? name.trim() : "";
        return source.equalsIgnoreCase(name);
      }
    }

    public String getResolvedTarget(String name) {
      // These four operations use the target literally, even when the source is a regex.
      if (Operation.ADD == op || Operation.SET == op || Operation.DELETE == op || Operation.KEEP == op) {
        return target;
      }
      if (regexSource && target != null) {
        // Here the target may refer to regex groups. With source "/attr_(.*)/" and target "$1",
        // the name "attr_title" resolves to "title".
        return sourcePattern.matcher(name).replaceFirst(target);
      }
      return target;
    }

    /**
     * Returns null instead of throwing, after logging the rule and the reason at warn level; the
     * callers shown keep only non-null results.
     */
    public static CompiledFieldMappingRule compile(FieldMappingRule r) {
      try {
        return new CompiledFieldMappingRule(r.getSource(), r.getTarget(), r.getOperation());
      } catch (Exception e) {
        LOG.warn("Invalid rule, skipping: " + r + ", " + e);
        return null;
      }
    }

    @Override
    public String toString() {
      return "CompiledRule [source=" + source + ", sourcePattern=" + sourcePattern
          + ", target=" + target + ", regexSource=" + regexSource + ", operation=" + op + "]";
    }
  }

}
