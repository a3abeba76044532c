package com.ixsadex.apollojj.solr.client;

/**
 * Solr refused a request or answered with an error. The message is Solr's own (error.msg of its
 * JSON response) when it gives one.
 */
public class SolrAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The HTTP status of Solr's answer, or 0 when there was none. */
    private final int status;

    public SolrAPIException(String message) {
        this(message, 0);
    }

    public SolrAPIException(String message, int status) {
        super(message);
        this.status = status;
    }

    public SolrAPIException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public int getStatus() {
        return status;
    }
}
