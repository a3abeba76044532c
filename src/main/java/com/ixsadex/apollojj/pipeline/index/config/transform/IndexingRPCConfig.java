/*
 * Holds the settings of a stage that makes a remote call and copies values from the response into
 * document fields, each value picked by an XPath expression. The constructor copies the given
 * mapping rules, then compiles every path once. A rule whose path fails to compile is left out, so
 * getCompiledRules can be shorter than getMappingRules. Jackson reads and writes the raw rules,
 * the debug flag and the call parameters; the compiled list is hidden from JSON.
 */
package com.ixsadex.apollojj.pipeline.index.config.transform;

import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("indexing-rpc")
@Schema(type = "indexing-rpc", title = "Indexing RPC",
description = "Add results of an RPC call to the document.")
public class IndexingRPCConfig extends StageConfig {
  @SchemaProperty(title = "Call parameters" )
  private final CallParams params;

  @SchemaProperty(title = "Mapping of returned values (as XPath expressions) to document fields")
  private final List<MappingRule> mappingRules = new ArrayList<MappingRule>();

  @SchemaProperty(title = "Log debugging information")
  private final boolean debug;

  @JsonIgnore
  private List<CompiledMappingRule> compiledRules;
  
  @JsonCreator
  public IndexingRPCConfig(
      @JsonProperty("id") String id,
      @JsonProperty("mappingRules") List<MappingRule> mappingRules,
      @JsonProperty("debug")@DefaultValue("false") boolean debug,
      @JsonProperty("params") CallParams params) {
    super(id);
    if (mappingRules != null) {
      // The rules are copied into this config's own list, so later changes to the caller's list
      // are not seen.
      this.mappingRules.addAll(mappingRules);
    }
    this.debug = debug;
    this.params = params;
    // try to precompile all XPath rules
    compileRules();
    
  }
  
  @JsonProperty("params")
  public CallParams getParams() {
    return params;
  }

  @JsonProperty("debug")
  public boolean isDebug() {
    return debug;
  }

  @JsonProperty("mappingRules")
  public List<MappingRule> getMappingRules() {
    return mappingRules;
  }
  
  @JsonIgnore
  public List<CompiledMappingRule> getCompiledRules() {
    return compiledRules;
  }
  
  public static class MappingRule {
    public String path;
    public String target;
    public boolean append;
    public boolean xml;
    
    @JsonCreator
    public MappingRule(
        @JsonProperty("path") String path,
        @JsonProperty("target") String target,
        @JsonProperty("append")@DefaultValue("false") boolean append,
        @JsonProperty("xml")@DefaultValue("false") boolean xml) {
      this.path = path;
      this.target = target;
      this.append = append;
      this.xml = xml;
    }
    
    @Override
    public String toString() {
      return "MappingRule[path=" + path + ", target=" + target + ", append=" + append + ", xml=" + xml + "]";
    }
  }
  
  private void compileRules() {
    // One XPath object compiles every rule; only the compiled expressions are kept.
    XPath xpath = XPathFactory.newInstance().newXPath();
    compiledRules = new ArrayList<CompiledMappingRule>();
    for (MappingRule r : mappingRules) {
      CompiledMappingRule m = new CompiledMappingRule(r);
      m.compile(xpath);
      if (m.expr != null) {
        compiledRules.add(m);
      }
    }    
  }
  
  public static final class CompiledMappingRule extends MappingRule {
    public XPathExpression expr;
    
    public CompiledMappingRule(MappingRule r) {
      // Copies the path, target and both flags; expr stays null until compile is called.
      super(r.path, r.target, r.append, r.xml);
    }
    
    public void compile(XPath xpath) {
      try {
        // A path that fails to compile prints its stack trace and leaves expr null, which
        // compileRules takes as the signal to drop the rule.
        expr = xpath.compile(path);
      } catch (XPathExpressionException e) {
        e.printStackTrace();
        expr = null;
      }
    }
  }
}
