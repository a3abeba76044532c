package com.ixsadex.apollojj.store;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemWriters {

    public static class JacksonItemWriter<T> implements ItemWriter<T> {

        private final ObjectMapper mapper;
        private final Class<T> clazz;

        public JacksonItemWriter(final ObjectMapper mapper, final Class<T> clazz) {
            this.mapper = mapper;
            this.clazz = clazz;
        }

        @Override
        public byte[] write(final T item) throws IOException {
            // Mapping failures propagate as IOException.
            return this.mapper.writeValueAsBytes(item);
        }
    }

    /**
     * Shared identity writer: it returns the caller's own array, so later changes to that array
     * show through.
     */
    private static ItemWriter<byte[]> DEFAULT_WRITER = new ItemWriter<byte[]>() {

        @Override
        public byte[] write(final byte[] item) throws IOException {
            return item;
        }
    };

    /**
     * A writer will just return the bytes exactly as is.
     *
     * @return the default writer
     */
    public static ItemWriter<byte[]> newDefaultWriter() {
        // Always hands out the one shared instance, not a new writer per call.
        return DEFAULT_WRITER;
    }

    /**
     * Returns a writer that will convert an item into bytes via an {@link ObjectMapper}.
     *
     * @param mapper the mapper to use perform the conversion
     * @param clazz  type to convert into bytes
     * @param <T>    the type to convert into bytes
     * @return a new writer
     */
    public static <T> ItemWriter<T> newJacksonWriter(final ObjectMapper mapper, final Class<T> clazz) {
        // Each call builds a new writer bound to the given mapper.
        return new JacksonItemWriter<>(mapper, clazz);
    }

}
