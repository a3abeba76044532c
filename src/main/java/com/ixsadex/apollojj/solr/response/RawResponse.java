package com.ixsadex.apollojj.solr.response;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.ws.rs.core.MediaType;

/**
 * A body kept as the stream it came in, with its media type when known (the charset stays in
 * the media type's parameters). The stream is read once, when the body is written.
 */
public class RawResponse implements WriteableResponse {
    private final InputStream in;
    private final Optional<MediaType> contentType;

    private RawResponse(InputStream in, Optional<MediaType> contentType) {
        this.in = in;
        this.contentType = contentType;
    }

    public static RawResponse create(InputStream in, Optional<MediaType> contentType, Optional<Charset> charset) {
        return new RawResponse(in, contentType);
    }

    public Optional<MediaType> getContentType() {
        return contentType;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            ByteStreams.copy(in, out);
        } finally {
            in.close();
        }
    }
}
