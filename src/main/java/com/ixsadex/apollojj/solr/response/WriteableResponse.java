package com.ixsadex.apollojj.solr.response;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A response body that can be written out as it was received.
 */
public interface WriteableResponse {
    void write(OutputStream out) throws IOException;
}
