package com.ixsadex.apollojj.store;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemReaders {

    public static class JacksonItemReader<T> implements ItemReader<T> {

        private final ObjectMapper mapper;
        private final Class<T> clazz;

        public JacksonItemReader(final ObjectMapper mapper, final Class<T> clazz) {
            this.mapper = mapper;
            this.clazz = clazz;
        }

        @Override
        public T read(final byte[] bytes) throws IOException {
            // Builds an instance of clazz from the bytes using the mapper; mapping failures
            // propagate as IOException.
            return this.mapper.readValue(bytes, this.clazz);
        }
    }

    /**
     * Shared identity reader: it returns the very array it is given, without copying.
     */
    private static ItemReader<byte[]> DEFAULT_READER = new ItemReader<byte[]>() {

        @Override
        public byte[] read(final byte[] bytes) throws IOException {
            return bytes;
        }
    };

    /**
     * A reader will just return the bytes exactly as is.
     *
     * @return the default reader
     */
    public static ItemReader<byte[]> newDefaultReader() {
        // Always hands out the one shared instance, not a new reader per call.
        return DEFAULT_READER;
    }

    /**
     * Returns a reader that will convert bytes into the given class type via an {@link ObjectMapper}.
     *
     * @param mapper the mapper to use perform the conversion
     * @param clazz  type to convert the bytes into
     * @param <T>    the type to convert into
     * @return a new reader
     */
    public static <T> ItemReader<T> newJacksonReader(final ObjectMapper mapper, final Class<T> clazz) {
        // Each call builds a new reader bound to the given mapper and target class.
        return new JacksonItemReader<>(mapper, clazz);
    }
}
