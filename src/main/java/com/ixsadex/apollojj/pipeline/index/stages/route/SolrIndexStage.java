/*
 * Sends each pipeline document to a Solr collection as add, delete, delete-by-query or commit
 * requests. process reads the collection, the async flag and the request parameters from the
 * context, merges the parameters with createSolrParams, and then either runs the document's
 * commands in order or, when there are none, adds the document. Every request goes through
 * getSolrServer, which picks a buffering or a direct server, so one async choice applies to all
 * commands of a document. Outcomes are reported through the callback, and
 * convertPipelineDocumentToSolr builds the SolrInputDocument that add sends.
 */
package com.ixsadex.apollojj.pipeline.index.stages.route;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.Command;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.component.SearchClusterComponent;
import com.ixsadex.apollojj.component.SolrDocumentValidator;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.WithSideEffects;
import com.ixsadex.apollojj.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollojj.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollojj.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollojj.pipeline.stages.Stage;
import com.ixsadex.apollojj.rest.RequestParams;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index SolrInputDocuments to a collection and optionally commit them
 */
@Stage
public class SolrIndexStage extends SimpleIndexStage<SolrIndexStageConfig> implements WithSideEffects {

    private static final Logger LOG = LoggerFactory.getLogger(SolrIndexStage.class);

    /**
     * Supplies the per-collection Solr servers, both direct and buffering, that every request of
     * this stage is sent through.
     */
    private final SearchClusterComponent searchClusterComponent;

    /**
     * Checks converted documents against the collection schema, but only when enforceSchema is set
     * in the config.
     */
    private final SolrDocumentValidator validator;

    @Inject
    public SolrIndexStage(SearchClusterComponent searchClusterComponent,
                          SolrDocumentValidator validator) {
        this.searchClusterComponent = searchClusterComponent;
        this.validator = validator;
    }

    /**
     * Puts config params first and request params after them. ModifiableSolrParams.add appends
     * values, so a key present in both keeps all of them: config a=[1] and request a=[2] give
     * a=[1,2].
     */
    private ModifiableSolrParams createSolrParams(MultivaluedMap<String, String> configParams, RequestParams requestParams) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        if (!configParams.isEmpty()) {
            for (Map.Entry<String, List<String>> e : configParams.entrySet()) {
                params.add(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
            }
        }
        // process params from context
        if (requestParams != null && !requestParams.isEmpty()) {
            for (Map.Entry<String, List<String>> e : requestParams.entrySet()) {
                params.add(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
            }
        }
        return params;
    }

    @Override
    public PipelineDocument process(PipelineContext context, SolrIndexStageConfig config, PipelineDocument message, StageCallback<PipelineDocument> callback) throws Exception {

        String collection = context.getProperty(PipelineContext.COLLECTION_PROPERTY, String.class);
        // The config's bufferDocsForSolr is the default, and an ASYNC property in the context
        // overrides it, with the config value as fallback.
        boolean async = config.getBufferDocsForSolr();
        if (context.hasProperty(PipelineContext.ASYNC)) {
            async = context.getProperty(PipelineContext.ASYNC, config.getBufferDocsForSolr(), Boolean.class);
        }

        if (collection == null) {
            // A missing collection is reported to the callback first and then thrown, so both the
            // callback and the caller see the failure.
            Exception e = new Exception("collection property is required but missing");
            callback.onError(message, this, context, config, e);
            throw e;
        }

        RequestParams contextParams = context.getProperty(PipelineContext.REQUEST_PARAMS, RequestParams.class);
        ModifiableSolrParams params = createSolrParams(config.getParams(), contextParams);
        List<Command> commands = message.getCommands();
        if (commands != null && !commands.isEmpty()) {
            // index the document's fields first if there is no explicit add command
            boolean hasAddCommand = false;
            for (Command command : commands) {
                String cmdName = command.getName();
                if (cmdName.equals("add")) {
                    hasAddCommand = true;
                }
            }
            // An implicit add runs before the commands only when no add command is listed and the
            // document has both fields and an id. For example, commands [delete, commit] on such a
            // document yield add, delete, commit in that order.
            if (!hasAddCommand && !message.getFields().isEmpty() && message.getId() != null) {
                add(collection, message, callback, context, config, async, params);
            }
            // Commands run in their listed order, and each one uses the same merged params and the
            // same async choice.
            for (Command command : commands) {
                String cmdName = command.getName();
                try {
                    if (cmdName.equals("delete")) {
                        delete(collection, message.getId(), async, params);
                    } else if (cmdName.equals("add")) {
                        add(collection, message, callback, context, config, async, params);
                    } else if (cmdName.equals("delete_query")) {
                        // The query is taken from the command's params under the key "query".
                        deleteByQuery(collection, (String)command.getParams().get("query"), async, params);
                    } else if (cmdName.equals("commit")) {
                        commit(collection, async, params);
                    } else {
                        // An unknown command gets an ignored report instead of an ok report, and
                        // processing moves on to the next command.
                        LOG.warn("Unknown command ignored: " + command);
                        callback.report(message, "command." + cmdName + ".ignored", this, context, config);
                        continue;
                    }
                    callback.report(message, "command." + cmdName + ".ok", this, context, config);
                } catch (Throwable t) {
                    callback.report(message, "command." + cmdName + ".error", this, context, config);
                    throw new Exception(cmdName + " error", t);
                }
            }
        } else {
            // With no commands at all, the document is simply added.
            add(collection, message, callback, context, config, async, params);
        }

        return message;
    }

    private void add(String collection, PipelineDocument message,
                     StageCallback<PipelineDocument> callback, PipelineContext context,
                     SolrIndexStageConfig config, Boolean async,
                     ModifiableSolrParams params) throws Exception {
        // A document without an id is not sent. It gets a skipped report and add returns normally,
        // so process carries on.
        if (message.getId() == null) {
            LOG.warn("Could not index document into Solr server - id field is missing: " + message.toString());
            callback.report(message, "command.add.skipped.missing.id", this, context, config);
            return;
        }
        SolrInputDocument solrDoc = convertPipelineDocumentToSolr(message);
        // validate
        boolean enforceSchema = config.getEnforceSchema();
        // With schema enforcement, validation errors only produce a command.add.enforced.schema
        // report, and the document is still sent.
        if (enforceSchema) {
            List<ValidationError> errors = validator.validateDocument(collection, solrDoc, config.getDateFormats(), true);
            if (!errors.isEmpty()) {
                // TODO use the errors ?
                callback.report(message, "command.add.enforced.schema", this, context, config);
            }
        }

        try {
            // Parameters can only be carried by an UpdateRequest, so that form is used whenever
            // any are set. Otherwise the plain add call sends the document alone.
            if (params != null && !params.getParameterNames().isEmpty()) {
                UpdateRequest req = new UpdateRequest();
                req.setParams(params);
                req.add(solrDoc);
                getSolrServer(collection, async).request(req);
            } else {
                getSolrServer(collection, async).add(solrDoc);
            }
            callback.report(message, "command.add.ok", this, context, config);
        } catch (Exception e) {
            // Failures are logged here and rethrown, so process can report them as command errors.
            LOG.warn("Could not index document into Solr server", e);
            throw e;
        }
    }

    /**
     * When async is set, the buffering server for the collection is used, otherwise the direct
     * one. Either lookup may throw MalformedURLException, as declared.
     */
    private SolrServer getSolrServer(String collection, Boolean async) throws MalformedURLException {
        if (async) {
            return searchClusterComponent.getBufferingSolrServer(collection);
        } else {
            return searchClusterComponent.getSolrServer(collection);
        }
    }

    /**
     * Deletes the entry with the pipeline document's own id, with the merged params attached.
     */
    private void delete(String collection, String id, Boolean async, ModifiableSolrParams params) throws Exception {
        UpdateRequest req = new UpdateRequest();
        req.setParams(params);
        req.deleteById(id);
        getSolrServer(collection, async).request(req);
    }

    /**
     * Deletes every entry matching the given query, with the merged params attached.
     */
    private void deleteByQuery(String collection, String query, Boolean async, ModifiableSolrParams params) throws Exception {
        UpdateRequest req = new UpdateRequest();
        req.setParams(params);
        req.deleteByQuery(query);
        getSolrServer(collection, async).request(req);
    }

    private void commit(String collection, Boolean async, ModifiableSolrParams params) throws Exception {
        UpdateRequest req = new UpdateRequest();
        // The commit request gets a copy of the params, so setAction writes its waitFlush and
        // waitSearcher flags into that copy rather than into the set shared with later commands.
        req.setParams(new ModifiableSolrParams(params));
        req.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
        getSolrServer(collection, async).request(req);
    }

    /**
     * Sets id from the document, then adds every flattened field. Collection and array values are
     * spread into separate values of one field, so tags=[a,b] becomes tags=a plus tags=b. Any
     * other value, null included, is added once.
     */
    public static SolrInputDocument convertPipelineDocumentToSolr(PipelineDocument doc) {
        SolrInputDocument solrDoc = new SolrInputDocument();
        solrDoc.setField("id", doc.getId());
        for (PipelineField field : doc.getFlattenedFields()) {
            Object o = field.getValue();
            if (o instanceof Collection) {
                for (Object v : (Collection)o) {
                    solrDoc.addField(field.getName(), v);
                }
            } else if (o instanceof Object[]) {
                for (Object v : (Object[])o) {
                    solrDoc.addField(field.getName(), v);
                }
            } else {
                solrDoc.addField(field.getName(), o);
            }
        }
        return solrDoc;
    }

    @Override
    public Class<SolrIndexStageConfig> getStageConfigClass() {
        return SolrIndexStageConfig.class;
    }

}
