/*
 * Splits one document into records extracted from an XML body string. process reads the configured
 * body field, checks that the trimmed text looks like XML, and feeds it to Solr's
 * XPathRecordReader, set up with the root XPath and every mapping rule. Each non-empty record
 * becomes a child document through createDocument. The child gets a numbered id plus optional
 * parent-id and extra metadata fields, and is written to the collector. The input document is
 * written afterwards only when keepParent is set.
 */
package com.ixsadex.apollojj.pipeline.index.stages.transform;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexStage;
import com.ixsadex.apollojj.pipeline.index.config.transform.XMLTransformConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.solr.handler.dataimport.XPathRecordReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage for parsing input xml strings into pipeline documents.
 */
@Stage
public class XMLTransformStage extends IndexStage<XMLTransformConfig> {

    private static final transient Logger LOG = LoggerFactory.getLogger(XMLTransformStage.class);
    /**
     * Joins the parent id and the record counter in child ids, as in "p1#0".
     */
    public static final String RESOURCE_SEPARATOR = "#";

    @Override
    public void process(final PipelineDocument pipelineDoc, final PipelineContext pipelineContext
            , final XMLTransformConfig config, final PipelineCollector<PipelineDocument> collector
            , final StageCallback<PipelineDocument> callback) throws Exception {

        int doc_n = 0;

        boolean didNotProcess = true;

        // get the string that has the xml
        PipelineField bodyF = pipelineDoc.getFirstField(config.getBodyField());
        if (bodyF != null && bodyF.getValue() != null) {

            Object body = bodyF.getValue();
            String bodySt = body.toString().trim();

            // only handle strings that look like xml
            if (bodySt.trim().startsWith("<?xml") || (bodySt.startsWith("<") && bodySt.endsWith(">"))) {

                String rootXPath = config.getRootXPath();

                XPathRecordReader xPathReader = new XPathRecordReader(rootXPath);

                List<XMLTransformConfig.XPathMappingRule> xpathMappings = config.getMappings();

                for (XMLTransformConfig.XPathMappingRule xpathRule : xpathMappings) {

                    xPathReader.addField(xpathRule.getField(), xpathRule.getXpath(), xpathRule.getMultivalue());
                    LOG.debug("addField: " + xpathRule.getField() + " = " + xpathRule.getXpath() + " multiValued = " + xpathRule.getMultivalue());
                }

                List<XMLTransformConfig.AdditionalMetadata> additionalMetadata = config.getMetadata();

                List<Map<String, Object>> records = xPathReader.getAllRecords(new StringReader(bodySt));

                if (records != null) {

                    for (Map<String, Object> record : records) {

                        PipelineDocument doc = createDocument(pipelineDoc, record);

                        // Empty records give a null document and do not consume a counter value.
                        // With records full, empty, full under parent "p1", the ids are p1#0 and
                        // p1#1.
                        if (doc != null) {
                            // The body field is removed from each child so the raw XML does not
                            // travel with every record.
                            doc.removeFields(config.getBodyField());

                            String docID = doc.getId();

                            // The id the child carries at this point becomes the prefix and, when
                            // configured, the parent-id field value.
                            String recID = docID + RESOURCE_SEPARATOR + Integer.toString(doc_n++);

                            doc.setId(recID);

                            if (config.getParentIdField() != null) {
                                doc.addField(config.getParentIdField(), docID);
                            }

                            if (additionalMetadata != null) {

                                for (XMLTransformConfig.AdditionalMetadata fieldval : additionalMetadata) {
                                    doc.addField(fieldval.getField(), fieldval.getValue());
                                }
                            }

                            LOG.debug("Adding document " + doc.toString());
                            collector.write(doc);

                            didNotProcess = false;
                        }
                    }
                }
            }
        }
        // With keepParent off and no record emitted, nothing at all is written for the input
        // document.
        if (didNotProcess) {
            LOG.info("Didn't process " + pipelineDoc.getId());
        }
        if (config.isKeepParent()) {
            collector.write(pipelineDoc);
        }

    }

    @Override
    public Class<XMLTransformConfig> getStageConfigClass() {
        return XMLTransformConfig.class;
    }

    /**
     * Turns one record map into a child document built from the parent. List values, from
     * multivalued mappings, become repeated field values in order; everything else is stored via
     * toString. An empty map yields null.
     */
    private PipelineDocument createDocument(PipelineDocument parent, Map<String, Object> fields) {

        if (fields.size() == 0) {
            return null;
        }

        PipelineDocument doc = new PipelineDocument(parent);

        for (Map.Entry<String, Object> entry : fields.entrySet()) {

            String key = entry.getKey();
            Object value = entry.getValue();

            LOG.debug("got value = " + value.getClass().getName());

            if (value instanceof List) {
                List<String> vals = (List<String>)value;

                for (int i=0; i<vals.size(); i++) {
                    String val = vals.get(i);
                    doc.addField(key, val);
                    LOG.debug("addField( " + key + "," + val + ")");
                }
            } else {
                doc.addField(key, value.toString());
                LOG.debug("addField( " + key + "," + value.toString() + ")");
            }

        }

        return doc;
    }
}
