/*
 * Definition of a signal type: its name, the field that identifies a signal, the fields used for
 * grouping, and any extra fields. SignalField describes one field's name, type and flags. The two
 * field lists are final and owned by the instance; the constructor and both setters replace their
 * contents with a copy of the given list.
 */
package com.ixsadex.apollojj.common.models;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignalType {
  
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SignalField {
    public final String name;
    public final String type;
    public final boolean analyzed;
    public final boolean stored;
    public final boolean multiValued;
    
    /**
     * The boolean flags are primitive, so a key missing from the JSON gives false.
     */
    @JsonCreator
    public SignalField(@JsonProperty("name") String name,
                       @JsonProperty("type") String type,
                       @JsonProperty("analyzed") @DefaultValue("false") boolean analyzed,
                       @JsonProperty("stored") @DefaultValue("false") boolean stored,
                       @JsonProperty("multiValued") @DefaultValue("false") boolean multiValued) {
      super();
      this.name = name;
      this.type = type;
      this.analyzed = analyzed;
      this.stored = stored;
      this.multiValued = multiValued;
    }
    
    /**
     * Convenience form with analyzed, stored and multiValued all false.
     */
    public SignalField(String name, String type) {
      this(name, type, false, false, false);
    }

    @Override
    public String toString() {
      return "SignalField [name=" + name + ", type=" + type + ", analyzed=" + analyzed
          + ", stored=" + stored + ", multiValued=" + multiValued + "]";
    }
  }
  
  public final String type;
  public final SignalField idField;
  /**
   * Never null; contents change only through the setters below.
   */
  public final List<SignalField> groupingFields = new ArrayList<>();
  public final List<SignalField> extraFields = new ArrayList<>();
  
  @JsonCreator
  public SignalType(@JsonProperty("type") String type,
                    @JsonProperty("idField") SignalField idField,
                    @JsonProperty("groupingFields") List<SignalField> groupingFields,
                    @JsonProperty("extraFields") List<SignalField> extraFields) {
    super();
    this.type = type;
    this.idField = idField;
    // Goes through the setters so that null lists from JSON become empty lists.
    setGroupingFields(groupingFields);
    setExtraFields(extraFields);
  }

  /**
   * Clears first, so the result holds exactly the given fields; null leaves the list empty, and
   * the caller's list object is not kept.
   */
  public void setExtraFields(List<SignalField> extraFields) {
    this.extraFields.clear();
    if (extraFields != null) {
      this.extraFields.addAll(extraFields);
    }
  }

  public void setGroupingFields(List<SignalField> groupingFields) {
    this.groupingFields.clear();
    if (groupingFields != null) {
      this.groupingFields.addAll(groupingFields);
    }
  }
}
