/*
 * Declares read access to a store of typed items addressed by id, optionally with parameters that
 * fill placeholders in the store path, together with the ItemAndVersion result type.
 * ItemAndVersion carries an item, its node version and a children flag, or stands for absence with
 * a null item. Callers use isPresent, or and orNull to tell the two cases apart.
 */
package com.ixsadex.apollojj.component;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface ItemReadStore<T1> {

  public boolean hasItem(String id) throws ItemStoreException;

  public boolean hasItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  public ItemAndVersion<T1> getItem(String id) throws ItemStoreException;

  public ItemAndVersion<T1> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException;

  public ItemAndVersion<byte[]> getItemBytes(String id, Map<String, Object> uriParams) throws ItemStoreException.ItemStorageException;

  public List<T1> getItems() throws ItemStoreException;

  public List<T1> getItems(Map<String, Object> uriParams) throws ItemStoreException;

  public List<String> listItems() throws ItemStoreException;

  public List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException;

  /**
   * A null item means absent; get and version throw IllegalStateException on an absent value, so
   * check isPresent first or use or and orNull.
   */
  static class ItemAndVersion<T1> {
    private final T1 item;

    private final boolean hasChildren;
    private final int version;

    public static <T> ItemAndVersion<T> of(T item, int version) {
      // Both factories reject null, so they only ever produce present values.
      if (item == null) throw new IllegalStateException("Item must be non-null");
      return new ItemAndVersion<>(item, false, version);
    }

    public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
      if (item == null) throw new IllegalStateException("Item must be non-null");
      return new ItemAndVersion<>(item, hasChildren, version);
    }

    /**
     * The raw return type lets one call serve any item type; the result has version 0 and no
     * children.
     */
    public static <T> ItemAndVersion absent() {
      return new ItemAndVersion<>(null, false, 0);
    }



    ItemAndVersion(T1 item, boolean hasChildren, int version) {
      this.item = item;
      this.hasChildren = hasChildren;
      this.version = version;
    }

    public T1 get() {
      if (item == null) throw new IllegalStateException("Item is null");
      return item;
    }

    public int version() {
      if (item == null) throw new IllegalStateException("Item is null");
      return version;
    }

    public boolean isPresent() {
      return item != null;
    }

    public boolean hasChildren() {
      return hasChildren;
    }

    @Nullable
    public T1 orNull() {
      return (item == null) ? null : item;
    }

    public T1 or(T1 inst) {
      // The fallback must be non-null even when the item is present, since this check runs first.
      if (inst == null) throw new IllegalStateException("Instance is null");
      return (item == null) ? inst : item;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ItemAndVersion that = (ItemAndVersion) o;

      // Only version and item are compared; hasChildren is ignored, so two values that differ only
      // in that flag are equal.
      if (version != that.version) return false;
      if (item != null ? !item.equals(that.item) : that.item != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = item != null ? item.hashCode() : 0;
      // E.g. an absent value gives 31*0+0 = 0, and an item with hash 5 at version 2 gives 31*5+2 =
      // 157.
      result = 31 * result + version;
      return result;
    }

    @Override
    public String toString() {
      return "ItemAndVersion{" +
          "item=" + item +
          ", version=" + version +
          '}';
    }
  }
}
