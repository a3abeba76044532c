/*
 * Unchecked exception hierarchy for item store failures. Callers can catch one kind of failure or
 * the common base. ItemStore raises ItemVersionException when a create hits an existing node or an
 * update or delete has a stale version, and ItemStorageException for other ZooKeeper errors.
 * Because all of them extend RuntimeException, callers are not forced to catch them.
 */
package com.ixsadex.apollojj.component;

public class ItemStoreException extends RuntimeException {

    public ItemStoreException() {
    }

    public ItemStoreException(String msg) {
        super(msg);
    }

    public ItemStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Thrown when an item cannot be turned into bytes, as in ItemStore.putItem.
     */
    public static class ItemSerializationException extends ItemStoreException {
        public ItemSerializationException() {

        }
        public ItemSerializationException(String msg) {
            super(msg);
        }
        public ItemSerializationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    public static class ItemDeserializationException extends ItemStoreException {
        public ItemDeserializationException() {}
        public ItemDeserializationException(String msg) {
            super(msg);
        }
        public ItemDeserializationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Wraps backend failures, keeping the underlying exception as the cause.
     */
    public static class ItemStorageException extends ItemStoreException {
        public ItemStorageException() {}
        public ItemStorageException(String msg) {
            super(msg);
        }
        public ItemStorageException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Signals an optimistic-concurrency conflict rather than a storage fault, so callers can
     * reread the item and retry.
     */
    public static class ItemVersionException extends ItemStoreException {
        public ItemVersionException() {}
        public ItemVersionException(String msg) {
            super(msg);
        }
        public ItemVersionException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
