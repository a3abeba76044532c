package com.ixsadex.apollojj.solr.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Access to a Solr installation: a SolrCloud cluster ({@link SolrCloudClient}) or a single Solr
 * server ({@link StandaloneSolrClient}).
 */
public interface SolrClient extends Closeable {

    /**
     * The URL of the Solr node this client talks to, without a trailing slash, e.g.
     * http://127.0.0.1:8983/solr.
     */
    String getBaseUri();

    /** The system information of the node at {@link #getBaseUri()}. */
    InfoAPI getInfoAPI();

    /** Searches, sent to the node at {@link #getBaseUri()}. */
    SearchAPI getSearchAPI();

    /** Schemas of collections, read from the node at {@link #getBaseUri()}. */
    SchemaAPI getSchemaAPI();

    boolean collectionExists(String name) throws SolrAPIException, IOException;

    /** The names of the collections (on a standalone server: of the cores). */
    Collection<String> listCollections() throws SolrAPIException, IOException;

    @Override
    void close() throws IOException;
}
