/*
 * Parses the HTML in a configured body field with jsoup and fills document fields from
 * CSS-selector mapping rules. Without a record selector, process maps the whole page into the
 * input document. With one, each matched element becomes a child document that copies the input's
 * other fields, gets an id of the form parentId#n and can get a parent-id field. updateDoc applies
 * the rules to one parsed element, and getValue reads each match's text or an attribute. Children
 * are written as they are made, and the input document is written last, only when keepParent is
 * set or no selector is used.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.HTMLTransformConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms HTML into a structured format
 */
@Stage
public class HTMLTransformStage extends IndexStage<HTMLTransformConfig> {

  private final static transient Logger LOG = LoggerFactory.getLogger(HTMLTransformStage.class);

  public static final String RESOURCE_SEPARATOR = "#";

  /**
   * With a record selector, each matching element becomes a new child document. Without one,
   * mappings are added to the input document itself, which is then written. With a selector the
   * input document is written only when keepParent is set.
   */
  @Override
  public void process(PipelineDocument pipelineDoc,
                      PipelineContext pipelineContext,
                      HTMLTransformConfig config,
                      PipelineCollector<PipelineDocument> collector,
                      StageCallback<PipelineDocument> callback) throws Exception {

    LOG.debug("process");

    // Counts the children of this one input document, so their ids run parentId#0, parentId#1 and
    // so on, in match order.
    int doc_n = 0;

    final String recordSelector = config.getRecordSelector();
    final String parentIdField = config.getParentIdField();

    final String inputDocId = pipelineDoc.getId();

    // If there is no body field or its value is null, nothing is parsed; only the input document
    // can be written.
    final PipelineField bodyF = pipelineDoc.getFirstField(config.getBodyField());
    if (bodyF != null && bodyF.getValue() != null) {
      String bodySt = bodyF.getValue().toString();
      LOG.debug("got body " + bodySt);
      Document soupDoc = Jsoup.parse(bodySt);
      final List<HTMLTransformConfig.HtmlMappingRule> htmlMappings = config.getMappings();
      final List<HTMLTransformConfig.AdditionalMetadata> additionalMetadata = config.getMetadata();
      if (recordSelector != null) {
        LOG.debug("Using record selector");
        Elements rootElems = soupDoc.select(recordSelector);

        LOG.debug("got " + rootElems.size() + " records.");
        for (Element docElem : rootElems) {
          // Each child starts as a copy of the input without the raw body, so every other input
          // field carries over to it.
          PipelineDocument pd = new PipelineDocument(pipelineDoc);
          pd.removeFields(config.getBodyField()); // remove old Body Field
          final String docID = inputDocId + RESOURCE_SEPARATOR + Integer.toString(doc_n++);
          pd.setId(docID);
          LOG.debug("new docID: " + docID);
          if (parentIdField != null) {
            // The link back stores the input's own id, not the child's.
            pd.addField(parentIdField, inputDocId);
          }
          final String elemHtml = docElem.toString();
          String parseHtml = null;
          // HTML parsing drops a table row that sits outside a table, so a tr record is wrapped in
          // a table to keep its cells selectable. Any other record is placed directly in the body.
          if (elemHtml.startsWith("<tr")) {
            parseHtml = "<html><head></head><body><table>" + elemHtml + "</table></body></html>";
          } else {
            parseHtml = "<html><head></head><body>" + elemHtml + "</body></html>";
          }
          LOG.debug(" parsing \n" + parseHtml);
          Document elemDoc = Jsoup.parse(parseHtml);
          updateDoc(elemDoc, pd, htmlMappings);
          // Fixed field/value pairs from the config are added to every child after its mappings.
          if (additionalMetadata != null) {
            for (HTMLTransformConfig.AdditionalMetadata fieldval : additionalMetadata) {
              pd.addField(fieldval.getField(), fieldval.getValue());
            }
          }

          LOG.debug("writing Document: " + pd.toString());

          collector.write(pd);
        }

      } else {
        // Without a selector, the mapped fields are added to the input document itself.
        updateDoc(soupDoc, pipelineDoc, htmlMappings);
      }

    }


    // With a selector and no keepParent, only children are written, and a missing or null body
    // then writes nothing at all.
    if (config.isKeepParent() || recordSelector == null) {
      collector.write(pipelineDoc);
    }


  }

  private void updateDoc(Element soupElem, PipelineDocument pipelineDoc, List<HTMLTransformConfig.HtmlMappingRule> htmlMappings) {

    LOG.debug("updateDoc: " + soupElem.toString());
    for (HTMLTransformConfig.HtmlMappingRule rule : htmlMappings) {
      final String field = rule.getField();
      LOG.debug("getting field " + field);

      Elements elems = soupElem.select(rule.getSelectRule());
      LOG.debug("got " + elems.size() + " elements for " + rule.getSelectRule());

      // A rule that matches no element adds no field.
      if (elems.size() == 0) {
        continue;
      }

      // Multivalue rules add one value per matched element, in document order. Other rules use
      // only the first match.
      if (rule.getMultivalue()) {

        for (Element elem : elems) {
          String value = getValue(elem, rule);
          LOG.debug("addField " + field + " " + value);
          pipelineDoc.addField(field, value);
        }

      } else {
        // single field
        Element elem = elems.get(0);
        String value = getValue(elem, rule);
        LOG.debug("addField " + field + " " + value);
        pipelineDoc.addField(field, value);

      }

    }


  }

  private String getValue(Element elem, HTMLTransformConfig.HtmlMappingRule htmlRule) {
    final String attribute = htmlRule.getAttribute();
    // A missing, empty or literal "text" attribute name selects the element's combined text. Any
    // other name reads that attribute, which jsoup returns as an empty string when it is absent.
    if (attribute == null || (attribute.length() == 0) || attribute.equals("text")) {
      return elem.text();
    } else {
      return elem.attr(attribute);
    }
  }

  @Override
  public Class<HTMLTransformConfig> getStageConfigClass() {
    return HTMLTransformConfig.class;
  }
}
