/*
 * Runs a configured JavaScript program on each pipeline document and writes what it returns to the
 * collector. process binds the document, context properties, logger, collection name, a Solr
 * server for that collection and the component factories into a new script context, then evaluates
 * the script taken from a cache of compiled scripts keyed by source text. If the script evaluates
 * to something other than null or a document, it is called as a function with the document and
 * parameters, and parseReturnValue turns its result into documents through Jackson, with fixFields
 * converting object-shaped fields and commands into arrays.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.component.ClientComponent;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;
import com.ixsadex.apollojj.util.JavascriptEngineFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.solr.client.solrj.SolrServer;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class JavascriptStage extends IndexStage<JavascriptConfig> {

  private static final Logger logger = LoggerFactory.getLogger(JavascriptStage.class);

  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;
  private final ObjectMapper objectMapper;

  /**
   * Keyed by the whole script text, so an edited script compiles as a new entry; soft values let
   * the garbage collector drop compiled scripts under memory pressure, and entries expire a day
   * after last access. A compile error comes out of get wrapped in an ExecutionException rather
   * than as a ScriptException.
   */
  LoadingCache<String, CompiledScript> compiledScriptCache =
      CacheBuilder.newBuilder()
          .expireAfterAccess(24, TimeUnit.HOURS)
          .softValues()
          .build(new CacheLoader<String, CompiledScript>() {
            @Override
            public CompiledScript load(final String script)
                throws Exception {
              // Engines without Compilable get a wrapper that evaluates the source text on every
              // eval.
              if (JavascriptEngineFactory.isCompilable()) {
                return ((Compilable) JavascriptEngineFactory.getNew()).compile(script);
              } else {
                return new NotReallyCompiledScript(script);
              }
            }
          });

  @Override
  public void process(
      PipelineDocument message,
      PipelineContext context,
      JavascriptConfig config,
      PipelineCollector<PipelineDocument> collector,
      StageCallback<PipelineDocument> callback)
      throws Exception {

    final String collection = (String) context.getProperties().get(PipelineContext.COLLECTION_PROPERTY);
    SolrServer solrServer = null;
    // Without a collection property no lookup is made and solrServer is bound as null.
    if (collection != null) {
      try {
        solrServer = searchClusterComponent.getSolrServer(collection);
      } catch (Exception e) {
        // solrServer stays null; only scripts that use it are affected
        logger.error(
            "Could not load Solr server for collection '"
                + collection
                + "'; solrServer will not be available to javascript ("
                + e.getMessage()
                + ")");
      }
    }

    // A new context is built for each document, so the bindings below refer to the current
    // document while the compiled script is reused.
    SimpleScriptContext ctx = new SimpleScriptContext();
    ctx.setAttribute("logger", logger, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("console", logger, ScriptContext.ENGINE_SCOPE); // to support console.log
    ctx.setAttribute("collection", collection, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("solrServer", solrServer, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("solrServerFactory", searchClusterComponent, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("clientFactory", clientComponent, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("doc", message, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("params", context.getProperties(), ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);
    try {
      CompiledScript script = compiledScriptCache.get(config.getScript());
      Object ret = script.eval(ctx );
      logger.debug("initial return was " + ret);
      // A null result passes the original document on, which covers scripts that only change doc
      // in place.
      if (ret == null) {
        collector.write(message);
      } else if (ret instanceof PipelineDocument) {
        // A returned PipelineDocument is written in place of the input.
        collector.write((PipelineDocument) ret);
      } else {
        try {
          // Any other result is treated as a function; if it has no call method the original
          // document is written instead.
          Invocable inv = (Invocable) script.getEngine();
          // the script returned a function: invoke ret.call(ret, doc, params)
          Object newReturn = inv.invokeMethod(ret, "call", ret, message, context.getProperties());
          parseReturnValue(collector, newReturn);
        } catch (NoSuchMethodException e) {
          collector.write(message);
        }
      }
    } catch (ScriptException e) {
      logger.warn("Failed to run JavascriptStage", e);
      // Script errors are logged and rethrown, so this stage writes nothing for the document.
      throw e;
    }
  }

  private void parseReturnValue(PipelineCollector<PipelineDocument> collector, Object ret)
      throws IOException {
    // A null return from the function writes nothing, so no document leaves the stage.
    if (ret != null) {
      if (ret instanceof Collection) {
        for (Object o : (Collection) ret) {
          collector.write(toPipelineDocument(o));
        }
      } else if (ret instanceof Map && !((Map) ret).isEmpty() && ((Map) ret).containsKey("0")) {
        // a map keyed "0", "1", ... is treated as an array
        for (Object o : ((Map) ret).values()) {
          // Values are written in the map's iteration order.
          collector.write(toPipelineDocument(o));
        }
      } else if (ret.getClass().isArray()) {
        for (Object o : (Object[]) ret) {
          collector.write(toPipelineDocument(o));
        }
      } else {
        collector.write(toPipelineDocument(ret));
      }
    }
  }

  private PipelineDocument toPipelineDocument(Object o) throws IOException {
    if (o instanceof PipelineDocument) {
      return (PipelineDocument) o;
    } else {
      // Non-document results go through a JSON tree, e.g. {id: 'a', fields: {0: {...}, 1: {...}}}
      // has its fields object turned into a two-element array by fixFields before Jackson reads it
      // as a PipelineDocument.
      ObjectNode existing = objectMapper.valueToTree(o);
      try {
        existing = fixFields(existing);
        return objectMapper.readValue(existing, PipelineDocument.class);
      } catch (IOException e) {
        logger.error(
            "Error deserializing value '" + existing.toString() + "' into a PipelineDocument: ", e);
        // The offending JSON is logged and the error rethrown, which fails the stage for this
        // document.
        throw e;
      }
    }
  }

  private ObjectNode fixFields(ObjectNode existing) {
    existing = fixFields(existing, "fields");
    existing = fixFields(existing, "commands");

    return existing;
  }

  /**
   * If the named field is a JSON object rather than an array, replaces it with an array of the
   * object's values.
   */
  private ObjectNode fixFields(ObjectNode existing, String fieldName) {
    if (existing.has(fieldName) && !existing.get(fieldName).isArray() && existing.get(fieldName).isObject()) {
      final ArrayNode arrayNode = values(existing.get(fieldName).getFields(), existing.arrayNode());
      existing.remove(fieldName);
      existing.put(fieldName, arrayNode);
    }
    return existing;
  }

  // Build an array from the hash's values
  private ArrayNode values(Iterator<Map.Entry<String, JsonNode>> fields, ArrayNode arrayNode) {
    // Values are appended in the iterator's order and the keys are dropped.
    while (fields.hasNext()) {
      arrayNode.add(fields.next().getValue());
    }

    return arrayNode;
  }

  private Object fromPipelineDocument(PipelineDocument doc) {
    return objectMapper.valueToTree(doc);
  }

  @Override
  public Class<JavascriptConfig> getStageConfigClass() {
    return JavascriptConfig.class;
  }

  @Inject
  public JavascriptStage(SearchClusterComponent searchClusterComponent, ClientComponent clientFactory, ObjectMapper objectMapper) {
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientFactory;
    this.objectMapper = objectMapper;
  }

  /**
   * Fallback when the engine cannot compile: it keeps the source text and asks
   * JavascriptEngineFactory.get() for an engine on each eval, and getEngine returns an engine from
   * the same call so process can still cast it to Invocable.
   */
  private static class NotReallyCompiledScript extends CompiledScript {

    private final String script;

    public NotReallyCompiledScript(String script) {
      this.script = script;
    }

    @Override
    public Object eval(ScriptContext context) throws ScriptException {
      return JavascriptEngineFactory.get().eval(script, context);
    }

    @Override
    public ScriptEngine getEngine() {
      return JavascriptEngineFactory.get();
    }

  }
}
