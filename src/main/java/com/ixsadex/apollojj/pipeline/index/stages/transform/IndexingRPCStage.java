/*
 * Calls a remote service for each pipeline document and copies parts of the response into the
 * document's fields. process fills ${name} placeholders in the configured URI, headers, query
 * parameters and body from the document, runs a Call built by the CallFactory, and hands the
 * result map to mergeResult. mergeResult turns the response entity into a W3C DOM whether it
 * arrives as a map, JSON, XML or HTML, evaluates each compiled XPath rule against it, and flattens
 * the matches into fields through convertNode and addValue. On the failure paths the document is
 * reported and still written to the collector, so a failed call passes it on rather than dropping
 * it.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.google.inject.Inject;
import com.ixsadex.apollojj.call.Call;
import com.ixsadex.apollojj.call.CallFactory;
import com.ixsadex.apollojj.common.models.CallParams;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.IndexingRPCConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.util.DOMEventConsumer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Stage
public class IndexingRPCStage extends IndexStage<IndexingRPCConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(IndexingRPCStage.class);

  private CallFactory callFactory;

  /**
   * Serializes map entities, and entities without a mimeType, to JSON text before they are read as
   * XML events.
   */
  private ObjectMapper mapper;

  /**
   * Shared by every JSON-to-XML conversion; its virtual root named response becomes the document
   * element wrapping the JSON content, so rule XPaths start from /response.
   */
  JsonXMLConfig jsonXmlConfig = new JsonXMLConfigBuilder().autoPrimitive(true).virtualRoot("response").autoArray(true).build();

  /**
   * Configured once in the constructor and used only for responses declared as XML; a new
   * DocumentBuilder is made for each parse.
   */
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  /**
   * Supplies a new Transformer for the debug dump and for each rule with xml output.
   */
  TransformerFactory tf = TransformerFactory.newInstance();

  @Inject
  public IndexingRPCStage(ObjectMapper mapper, CallFactory callFactory) {
    this.mapper = mapper;
    this.callFactory = callFactory;
    // Coalescing folds CDATA sections into the surrounding text nodes, so convertNode reads them
    // as ordinary text.
    dbf.setCoalescing(true);
    // Namespace awareness is needed by getLocalName and getPrefix in convertNode, which return
    // null on nodes built without it.
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // responses come from remote services, so never resolve external entities or DTDs
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // An unsupported feature is only logged, and the stage is still built with the other
      // settings.
      LOG.warn("Could not disable external entities for XML parsing", e);
    }
    dbf.setXIncludeAware(false);
    dbf.setExpandEntityReferences(false);
  }

  @Override
  public void process(PipelineDocument entity, PipelineContext context, IndexingRPCConfig stageConfig, PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    CallParams params = stageConfig.getParams();
    // Without a URI there is nothing to call, so the document passes through untouched.
    if (params == null || params.uri == null) {
      callback.report(entity, "invalid.call.params.ignored", this, context, stageConfig);
      collector.write(entity);
      return;
    }
    try {
      // check if we need to substitute any ${foo} values with Doc fields
      CallParams localParams = createLocalCallParams(entity, params, stageConfig);
      // Null means the URI named a field the document lacks.
      if (localParams == null) {
        callback.report(entity, "missing.uri.replacement.skipped", this, context, stageConfig);
        collector.write(entity);
        return;
      }
      if (stageConfig.isDebug()) {
        LOG.info("Call params: " + localParams);
      }
      Call call = callFactory.buildCall(localParams);
      // mergeResult reads this map under the keys error, entity, headers and mimeType.
      Map<String,Object> res = call.execute();
      // call.ok is reported as soon as execute returns, even if the result then holds an error key
      // or fails to merge.
      callback.report(entity, "call.ok", this, context, stageConfig);
      if (stageConfig.isDebug()) {
        LOG.info("Call result: " + res);
      }
      mergeResult(entity, res, context, stageConfig, collector, callback);
    } catch (Exception e) {
      // continue
      callback.report(entity, "call.exception", this, context, stageConfig);
      // Any exception from building, executing or merging ends here; the document is written as it
      // stands, which can include fields merged before the failure.
      collector.write(entity);
    }
  }

  /**
   * Builds a new CallParams per document and leaves the template from the config as it is. URI,
   * headers and query parameters use discardAbsent: a missing URI field aborts with null, while a
   * header or query parameter whose field is missing is left out, e.g. a header set to ${author}
   * on a document without author is omitted. The body substitutes empty strings instead, so
   * {"q":"${title}"} without title becomes {"q":""}.
   */
  private CallParams createLocalCallParams(PipelineDocument entity, CallParams template, IndexingRPCConfig config) {
    String uri = substitute(template.uri, entity, true);
    if (uri == null) {
      return null;
    }
    CallParams res = new CallParams();
    res.method = template.method;
    res.uri = uri;
    for (Map.Entry<String,String> e : template.headers.entrySet()) {
      String val = substitute(e.getValue(), entity, true);
      if (val != null) {
        res.headers.put(e.getKey(), val);
      }
    }
    for (Map.Entry<String,String> e : template.queryParams.entrySet()) {
      String val = substitute(e.getValue(), entity, true);
      if (val != null) {
        res.queryParams.put(e.getKey(), val);
      }
    }
    if (template.entity != null) {
      // The body is turned into text with String.valueOf before substitution, so a non-string body
      // is sent as its toString form.
      String val = String.valueOf(template.entity);
      val = substitute(val, entity, false);
      res.entity = val;
    }
    return res;
  }

  /**
   * Matches placeholders holding only word characters and dots, e.g. ${id} or ${meta.author}; a
   * form like ${a-b} is left in the text as written.
   */
  private static final Pattern VAR = Pattern.compile("(\\$\\{[\\w\\.]+\\})");

  /**
   * Replaces each placeholder with getProperty's value for the name inside the braces, e.g.
   * /items/${id} with id 42 gives /items/42. A missing value returns null at once when
   * discardAbsent is true and becomes an empty string otherwise; input without ${ is returned as
   * it is.
   */
  private String substitute(String input, PipelineDocument entity, boolean discardAbsent) {
    if (input == null || input.trim().isEmpty() || input.indexOf("${") == -1) {
      return input;
    }
    Matcher m = VAR.matcher(input);
    StringBuffer sb = null;
    while (m.find()) {
      if (sb == null) {
        sb = new StringBuffer();
      }
      String propName = m.group();
      // Strips the leading ${ and the trailing } to get the field name.
      propName = propName.substring(2, propName.length() - 1);
      String val = getProperty(propName, entity);
      if (val == null) {
        if (discardAbsent) {
          return null;
        } else {
          val = "";
        }
      }
      // quoteReplacement keeps $ and backslashes in field values literal instead of reading them
      // as group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(val));
    }
    // sb stays null when ${ appears but no full placeholder matches, and the input comes back
    // unchanged.
    if (sb != null) {
      m.appendTail(sb);
      return sb.toString();
    }
    return input;
  }

  /**
   * The name id reads the document id rather than a field; other names use the first value of that
   * field as text via String.valueOf, or null when the field or its value is absent.
   */
  private String getProperty(String name, PipelineDocument doc) {
    if ("id".equals(name)) {
      return doc.getId();
    }
    PipelineField f = doc.getFirstField(name);
    if (f == null || f.getValue() == null) {
      return null;
    }
    return String.valueOf(f.getValue());
  }

  private void mergeResult(PipelineDocument doc, Map<String, Object> res, PipelineContext context, IndexingRPCConfig stageConfig, PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) {
    // A null or empty result passes the document on without any report.
    if (res == null || res.isEmpty()) {
      collector.write(doc);
      return;
    }
    // An error key counts as a failed call whatever its value.
    if (res.containsKey("error")) {
      callback.report(doc, "call.error", this, context, stageConfig);
      collector.write(doc);
      return;
    }
    Object entity = (res.containsKey("entity")) ? res.get("entity") : null;
    if (stageConfig.isDebug()) {
      LOG.info("RPC response entity: " + entity);
    }
    if (entity == null) {
      callback.report(doc, "call.no.entity", this, context, stageConfig);
      collector.write(doc);
      return;
    }
    MultivaluedMap<String, String> headers = (MultivaluedMap<String, String>)res.get("headers");
    // canonicalize the entity to a W3C Document. In case of errors the result will be null.
    Document document = null;
    String mimeType = (String)res.get("mimeType");
    // A Map entity is serialized to JSON by the mapper and read as JSON events, and mimeType is
    // not consulted.
    if (entity instanceof Map) {
      StringWriter sw = new StringWriter();
      try {
        mapper.writeValue(sw, entity);
        XMLEventReader reader = new JsonXMLInputFactory(jsonXmlConfig).createXMLEventReader(new StringReader(sw.toString()));
        document = DOMEventConsumer.consume(reader);
      } catch (IOException | XMLStreamException | FactoryConfigurationError e) {
        e.printStackTrace();
        document = null;
      }
    } else if (mimeType != null) {
      // Subtype ending in json, optionally with one parameter after ";", e.g. "application/json;
      // charset=UTF-8" or "application/ld+json;charset=UTF-8".
      if (mimeType.matches("^[^/]+/([\\w-_.+]*)json(;\\s*[^\\s]+)?$")) {
        try {
          XMLEventReader reader = new JsonXMLInputFactory(jsonXmlConfig).createXMLEventReader(new StringReader(String.valueOf(entity)));
          document = DOMEventConsumer.consume(reader);
        } catch (XMLStreamException | FactoryConfigurationError e) {
          e.printStackTrace();
          document = null;
        }
      } else if (mimeType.matches("^[^/]+/([\\w-_.+]*)xml(;\\s*[^\\s]+)?$")) {
        // Same subtype rule as for JSON but ending in xml, e.g. text/xml or application/atom+xml,
        // parsed with the factory configured in the constructor.
        try {
          DocumentBuilder db = dbf.newDocumentBuilder();
          document = db.parse(new InputSource(new StringReader(String.valueOf(entity))));
        } catch (SAXException | IOException | ParserConfigurationException e) {
          document = null;
          e.printStackTrace();
        }
      } else if (mimeType.matches("(?i)^text/x?html(;.*)?$")) {
        // Reached for text/html or text/xhtml in any letter case and with any parameters; Jsoup
        // parses loose markup and the tree is then converted to a W3C Document.
        org.jsoup.nodes.Document jsoup = Jsoup.parse(String.valueOf(entity));
        document = new JsoupToW3CDom().fromJsoup(jsoup);
      }
    } else {
      // With no mimeType the entity is serialized by the mapper and converted like the map case.
      StringWriter sw = new StringWriter();
      try {
        mapper.writeValue(sw, entity);
        XMLEventReader reader = new JsonXMLInputFactory(jsonXmlConfig).createXMLEventReader(new StringReader(sw.toString()));
        document = DOMEventConsumer.consume(reader);
      } catch (IOException | XMLStreamException | FactoryConfigurationError e) {
        e.printStackTrace();
        document = null;
      }
    }
    // document is also null when a mimeType matched none of the three patterns, e.g. text/plain,
    // and that is reported as merge.error too.
    if (document == null) {
      callback.report(doc, "merge.error", this, context, stageConfig);
      collector.write(doc);
      return;
    }
    if (stageConfig.isDebug()) {
      StringWriter sw = new StringWriter();
      try {
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.transform(new DOMSource(document), new StreamResult(sw));
        LOG.info("RPC response document: " + sw.toString());
        // The pretty-printed response is also added to the document as a field, before any rule
        // runs.
        doc.addField("_rpc_response_document_txt", sw.toString());
      } catch (TransformerException e) {
        e.printStackTrace();
      }
    }

    List<IndexingRPCConfig.CompiledMappingRule> compiledRules = stageConfig.getCompiledRules();
    // The compiled expressions are shared by every thread using this config and an XPathExpression
    // is not made for concurrent use, so evaluation is serialized on the rule list; the lock
    // covers the whole merge, merge.ok included.
    synchronized (compiledRules) {
      for (IndexingRPCConfig.CompiledMappingRule r : compiledRules) {
        try {
          NodeList nodes = (NodeList)r.expr.evaluate(document, XPathConstants.NODESET);
          Map<String,Object> values = new HashMap<>();
          // xml rules store each matched node as an indented XML string under the rule's target; a
          // serialization failure stops the rule's remaining nodes but keeps the values already
          // collected.
          if (r.xml) {
            Transformer transformer;
            try {
              transformer = tf.newTransformer();
              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
              transformer.setOutputProperty(OutputKeys.METHOD, "xml");
              transformer.setOutputProperty(OutputKeys.INDENT, "yes");
              transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
              transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
              for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                StringWriter sw = new StringWriter();
                transformer.transform(new DOMSource(n), new StreamResult(sw));
                addValue(values, r.target, sw.toString());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {
            for (int i = 0; i < nodes.getLength(); i++) {
              Node n = nodes.item(i);
              // Other rules flatten each match into keys that begin with the target, as described
              // at convertNode.
              convertNode(values, n, r.target);
            }
          }
          if (stageConfig.isDebug()) {
            LOG.info("Rule " + r + ", extracted values: " + values);
          }
          for (Map.Entry<String,Object> e : values.entrySet()) {
            // Without append, existing values of a key are removed before the new ones are added,
            // once per key per rule.
            if (!r.append) {
              doc.removeFields(e.getKey());
            }
            // A list built by addValue becomes one field value per element.
            if (e.getValue() instanceof Collection) {
              for (Object o : (Collection)e.getValue()) {
                doc.addField(e.getKey(), o);
              }
            } else {
              doc.addField(e.getKey(), e.getValue());
            }
          }
        } catch (XPathExpressionException e) {
          // A failing expression skips only this rule; later rules still run and merge.ok is still
          // reported.
          callback.report(doc, "merge.xpath.error", this, context, stageConfig);
          e.printStackTrace();
        }
      }
      callback.report(doc, "merge.ok", this, context, stageConfig);
      if (stageConfig.isDebug()) {
        LOG.info("Merged doc: " + doc);
      }
    }
    collector.write(doc);
  }

  // convert this node into a flat map.
  // - element attributes are converted to names starting with '@'
  // - element text content is stored as a nameless key
  // - child elements are added using element's _local_ name as a key
  private void convertNode(Map<String,Object> values, Node node, String prefix) {
    // Example with prefix t and <item id="7">abc<name>x</name></item>: the attribute gives t@id=7
    // with no dot before the @, the text child gives t=abc, and the child element recurses with
    // prefix t.name, giving t.name=x.
    Map<String,String> subVal = new HashMap<>();
    if (node.hasAttributes()) {
      for (int i = 0; i < node.getAttributes().getLength(); i++) {
        Node attr = node.getAttributes().item(i);
        subVal.put("@" + attr.getLocalName(), attr.getTextContent());
      }
    }
    // Elements have a null node value, so only attribute or text nodes matched directly store a
    // value under the bare prefix here.
    if (node.getNodeValue() != null) {
      subVal.put("", node.getNodeValue());
    }
    for (Map.Entry<String,String> e : subVal.entrySet()) {
      String key = e.getKey();
      if (key.length() == 0) {
        key = prefix;
      } else {
        key = prefix + key;
      }
      addValue(values, key, e.getValue());
    }
    // An attribute's text child is its node value, which is stored above already.
    if (node.hasChildNodes() && node.getNodeType() != Node.ATTRIBUTE_NODE) {
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node n = children.item(i);
        switch (n.getNodeType()) {
        case Node.TEXT_NODE:
          if (n.getNodeValue() == null) {
            break;
          }
          // Whitespace-only text between elements is kept too, so indented XML can turn a key into
          // a list.
          addValue(values, prefix, n.getNodeValue());
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          addValue(values, prefix + "PI-" + n.getNodeName(), n.getNodeValue());
          break;
        case Node.COMMENT_NODE:
          break; // ignore
        case Node.ELEMENT_NODE:
          // A namespace prefix is joined with an underscore, e.g. dc:title becomes dc_title.
          String name = n.getPrefix() != null ? n.getPrefix() + "_" + n.getLocalName() : n.getLocalName();
          convertNode(values, n, prefix + "." + name);
          break;
        default:
          // Any other child type is recursed into under a dot and its local name.
          convertNode(values, n, prefix + "." + n.getLocalName());
          break;
        }
      }
    }
  }

  /**
   * Keeps a first value as it is and turns the key into a list when a second one arrives: adding a
   * then b gives [a, b], and a third value is appended to that list.
   */
  private void addValue(Map<String,Object> values, String key, Object v) {
    Object o = values.get(key);
    if (o == null) {
      values.put(key, v);
    } else if (o instanceof List) {
      List<Object> lst = (List<Object>)o;
      lst.add(v);
    } else {
      // upgrade to list
      List<Object> lst = new ArrayList<>();
      lst.add(o);
      lst.add(v);
      values.put(key, lst);
    }
  }

  @Override
  public Class<IndexingRPCConfig> getStageConfigClass() {
    return IndexingRPCConfig.class;
  }
}
