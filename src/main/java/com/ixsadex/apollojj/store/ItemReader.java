/*
 * Decodes raw bytes into a T; decoding may fail with IOException.
 */
package com.ixsadex.apollojj.store;

import java.io.IOException;

public interface ItemReader<T> {

    public T read(byte[] bytes) throws IOException;
}
