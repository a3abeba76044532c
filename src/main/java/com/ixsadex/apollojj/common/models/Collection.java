/*
 * Models a collection: its id, creation and modification times, a map of per-feature state, Solr
 * creation parameters, search cluster id, collection type, a related collection id and string
 * metadata. The JSON constructor normalizes input. It trims the id, supplies the current time for
 * a missing creation date, copies the feature map and falls back to the "default" cluster. newId
 * derives a copy under another id. The nested FieldFacet is a value type compared by all four of
 * its fields.
 */
package com.ixsadex.apollojj.common.models;

import com.google.common.base.Optional;
import com.ixsadex.apollojj.solr.client.CollectionsAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Collection {
  public static enum CollectionType {
    DATA,
    LOGS,
    METRICS,
    SIGNALS,
    SEARCHLOGS
  }

  public final String id;
  public final Date createdAt;

  // Feature-specific state.
  final public Map<String, Feature> features;

  public CollectionsAPI.CreateCollectionCmd solrParams = new CollectionsAPI.CreateCollectionCmd();
  public String searchClusterId;
  public Date modifiedAt;

  public CollectionType type = CollectionType.DATA;

  public String relatedCollectionId;

  public Map<String, String> metadata = new HashMap<>();

  @JsonCreator
  public Collection(
      @JsonProperty("id") String id,
      @JsonProperty("createdAt") Date createdAt,
      @JsonProperty("searchClusterId") String searchClusterId,
      @JsonProperty("features") Map<String, Feature> features) {
    // Only leading and trailing whitespace is removed, so " logs " becomes "logs"; a null id stays
    // null.
    this.id = null == id ? null : id.trim();

    // Defensive copy of the given date
    this.createdAt = createdAt != null ? (Date)createdAt.clone() : new Date();
    if (features == null) {
      this.features = new HashMap<>();
    } else {
      // The copy is shallow. setFeature on this collection does not touch the caller's map, but
      // the Feature objects are shared.
      this.features = new HashMap<>(features);
    }

    if (searchClusterId == null) {
      this.searchClusterId = "default";
    } else {
      this.searchClusterId = searchClusterId;
    }
  }

  public Collection(String id) {
    this(id, new Date(), "default", null);
  }

  /**
   * @return a new collection.
   */
  public Collection newId(String id) {
    // Only id, createdAt, searchClusterId, features, solrParams and modifiedAt carry over; type,
    // relatedCollectionId and metadata start at DATA, null and an empty map. The constructor
    // copies the feature map, but solrParams is the same object, so changes to it show in both
    // collections.
    Collection collection = new Collection(id, createdAt, searchClusterId, features);
    collection.solrParams = solrParams;
    collection.modifiedAt = modifiedAt == null ? null : (Date)modifiedAt.clone();
    return collection;
  }

  public Optional<Feature> getFeature(String featureId) {
    // Absent both for an unknown id and for a key mapped to null.
    return Optional.fromNullable(features.get(featureId));
  }

  public void setFeature(String featureId, Feature feature) {
    features.put(featureId, feature);
  }

  public void addMetadata(String key, String value) {
    metadata.put(key, value);
  }

  /**
   * Returns the live map, so changes made through it alter this collection's metadata.
   */
  public Map<String, String> getMetadata() { return metadata; }

  public String getRelatedCollectionId() {
    return relatedCollectionId;
  }

  public void setRelatedCollectionId(String relatedCollectionId) {
    this.relatedCollectionId = relatedCollectionId;
  }

  public static class FieldFacet {
    public final String field;
    public final Optional<String> prefix;
    public final Optional<Integer> limit;
    public final Optional<Integer> offset;

    @JsonCreator
    public FieldFacet(
        @JsonProperty("field") String field,
        @JsonProperty("prefix") String prefix,
        @JsonProperty("limit") Integer limit,
        @JsonProperty("offset") Integer offset) {
      // field is required, while prefix, limit and offset may be null and are stored as
      // Optional.absent().
      if (field == null) {
        throw new IllegalStateException("FieldFacet field 'field' cannot be null");
      }
      this.field = field;

      this.prefix = Optional.fromNullable(prefix);
      this.limit = Optional.fromNullable(limit);
      this.offset = Optional.fromNullable(offset);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final FieldFacet that = (FieldFacet)o;

      if (!field.equals(that.field)) return false;
      if (!limit.equals(that.limit)) return false;
      if (!offset.equals(that.offset)) return false;
      if (!prefix.equals(that.prefix)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = field.hashCode();
      result = 31 * result + prefix.hashCode();
      result = 31 * result + limit.hashCode();
      result = 31 * result + offset.hashCode();
      return result;
    }
  }

}
