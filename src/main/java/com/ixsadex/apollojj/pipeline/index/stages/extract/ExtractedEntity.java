package com.ixsadex.apollojj.pipeline.index.stages.extract;

/**
 * One entity found in a field's text by an extraction stage: the matched text, its entity type
 * and its character offsets in the field value. Both offsets are inclusive, so "cat" found at
 * offset 4 spans 4 to 6.
 */
public class ExtractedEntity {

  private final String text;
  private final String entityType;
  private final int startIndex;
  private final int endIndex;

  public ExtractedEntity(String text, String entityType, int startIndex, int endIndex) {
    this.text = text;
    this.entityType = entityType;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public String getText() {
    return text;
  }

  public String getEntityType() {
    return entityType;
  }

  public int getStartIndex() {
    return startIndex;
  }

  /**
   * The offset of the last character of the entity, not the one after it.
   */
  public int getEndIndex() {
    return endIndex;
  }
}
