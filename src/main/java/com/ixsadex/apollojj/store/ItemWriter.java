/*
 * Encodes a T into raw bytes; encoding may fail with IOException.
 */
package com.ixsadex.apollojj.store;

import java.io.IOException;

public interface ItemWriter<T> {

    public byte[] write(T item) throws IOException;
}
