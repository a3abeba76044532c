package com.ixsadex.apollojj.component;

import java.util.List;
import java.util.Map;

/**
 * Write side of an item store. The int versions returned by putItem are passed back as
 * expectedVersion to detect concurrent changes.
 */
public interface ItemWriteStore<T> {
    /**
     * Store the given item under the given id. The id serves purely as a
     * an identifier of the item and should be treated as opaque. Simple
     * letters and digits should generally be used.
     * // TODO Enforce valid id's?
     * An implementation of this interface may also allow versioned storage such
     * that the caller can ensure that only this thread is modifying the given item.
     * If the item under the given id has changed, this call might throw
     * an exception. An item that is syntactically invalid for the backing store
     * might also cause an exception to be thrown.
     * @param itemId The opaque identifier of the item to store
     * @return The version created or modified by this put() operation.
     *         Can be used for optimistic currency operations
     */
    int putItem(String itemId, T item) throws ItemStoreException;

    int putItem(String itemId, T item, int expectedVersion) throws ItemStoreException;

    int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException;

    int putItem(String id, Map<String, Object> uriParams, T item, int expectedVersion) throws ItemStoreException;

    /**
     * With create true the item must not exist yet. With create false an existing item is updated,
     * subject to expectedVersion.
     */
    int putItem(String itemId, T item, final int expectedVersion, final boolean create) throws ItemStoreException;

    int putItem(String id, Map<String, Object> uriParams, T item, final int expectedVersion, final boolean create) throws ItemStoreException;

    /**
     * Deletes the given item. Returns true if the item existed and was deleted by this operation,
     * false if the item was already deleted.
     */
    boolean deleteItem(String itemId) throws ItemStoreException;

    /**
     * A version mismatch throws instead of returning false. False still means the item was already
     * gone.
     */
    boolean deleteItem(String itemId, int expectedVersion) throws ItemStoreException;

    boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

    boolean deleteItem(String id, Map<String, Object> uriParams, int expectedVersion) throws ItemStoreException;

    /**
     * Deletes all items in this item store.
     */
    public void deleteAllItems() throws ItemStoreException;

    /**
     * Returns only the ids this call actually deleted. This can be fewer than were listed if
     * others delete items concurrently.
     */
    List<String> deleteAllItems(final Map<String, Object> uriParams) throws ItemStoreException;

}
