/*
 * Holds one document as it moves through the pipeline: an id, named fields where each name maps to
 * an ordered list of values so a name can repeat, string metadata, and a list of commands. Fields
 * are stored grouped by name but travel in JSON as one flat "fields" list, which
 * getFlattenedFields writes and the JsonCreator constructor regroups by name. Most mutators return
 * this so calls can chain, and the static factories build documents that carry mainly commands,
 * such as a delete or a commit. The getters differ in whether they hand out live state, a
 * read-only view or a copy.
 */
package com.ixsadex.apollojj.common.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represent a pipeline document in a generic form into the pipeline framework.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument {

  /**
   * Field name under which setContent stores the raw bytes and getContent reads them back; it
   * doesn't start with F_RESERVED_PREFIX, so getFieldNames still lists it.
   */
  public static final String F_RAW_CONTENT = "_raw_content_";
  /**
   * Prefix that getFieldNames filters out; getAllFieldNames keeps these names.
   */
  public static final String F_RESERVED_PREFIX = "_lw_";

  @JsonProperty("id")
  private String id;
  /**
   * Grouped by field name, and each list keeps insertion order. A key can stay mapped to an empty
   * list if a caller clears a list obtained from getFields(name). The field has no JSON
   * annotation: it is written through getFlattenedFields and read through the JsonCreator
   * constructor.
   */
  private Map<String,List<PipelineField>> fields = new HashMap<String,List<PipelineField>>();
  @JsonProperty("metadata")
  private Map<String,String> metadata = new HashMap<String,String>();
  @JsonProperty("commands")
  private List<Command> commands = new ArrayList<Command>();

  public PipelineDocument() {}

  public PipelineDocument(String id) {
    this.id = id;
  }

  /**
   * Deserialization entry point. JSON carries fields as a flat list, so each PipelineField is
   * appended to the list for its getName(), which keeps the order in which same-named fields
   * appear. A null list leaves the document without fields.
   */
  @JsonCreator
  public PipelineDocument(
      @JsonProperty("id") String id,
      @JsonProperty("fields") List<PipelineField> fields,
      @JsonProperty("metadata") Map<String,String> metadata,
      @JsonProperty("commands") List<Command> commands)
  {
    // Delegates with an empty map so that the id, metadata and commands are copied while
    // this.fields starts empty for the regrouping loop below.
    this(id,Collections.<String,List<PipelineField>>emptyMap(),metadata,commands);
    if(fields != null) {
      for(PipelineField field : fields) {
        List<PipelineField> list = this.fields.get(field.getName());
        if(list == null) {
          list = new ArrayList<PipelineField>();
          this.fields.put(field.getName(),list);
        }
        list.add(field);
      }
    }
  }

  /**
   * Shared by the JsonCreator and copy constructors. It copies each per-name list into a new
   * ArrayList and copies metadata and commands into this object's own collections, so later adds
   * or removes on one document don't reach the other. The PipelineField and Command objects
   * themselves are still shared. Null arguments leave the matching collection empty.
   */
  private PipelineDocument(
      String id,Map<String,List<PipelineField>> fields,Map<String,String> metadata,List<Command> commands)
  {
    this.id = id;
    if(fields != null) {
      for(Map.Entry<String,List<PipelineField>> entry : fields.entrySet()) {
        this.fields.put(entry.getKey(),new ArrayList<PipelineField>(entry.getValue()));
      }
    }
    if(metadata != null) {
      this.metadata.putAll(metadata);
    }
    if(commands != null) {
      this.commands.addAll(commands);
    }
  }

  public PipelineDocument(PipelineDocument other) {
    this(other.id,other.fields,other.metadata,other.commands);
  }

  public String getId() {
    return id;
  }

  /**
   * Read-only view: it reflects later addMetadata or removeMetadata calls but rejects writes.
   */
  public Map<String,String> getMetadata() {
    return Collections.unmodifiableMap(metadata);
  }

  public String getMetadata(String name) {
    return metadata.get(name);
  }

  public boolean hasMetadata(String name) {
    return metadata.containsKey(name);
  }

  /**
   * Returns the map's live key set, so removing a name from it removes that metadata entry.
   */
  @JsonIgnore
  public Set<String> getMetadataNames() {
    return metadata.keySet();
  }

  /**
   * A null map is ignored rather than clearing the metadata; otherwise the existing entries are
   * replaced by a copy of the given ones.
   */
  public void setMetadata(Map<String,String> metadata) {
    if(metadata != null) {
      this.metadata.clear();
      this.metadata.putAll(metadata);
    }
  }

  public PipelineDocument addMetadata(String name,String value) {
    metadata.put(name,value);
    return this;
  }

  public PipelineDocument removeMetadata(String name) {
    metadata.remove(name);
    return this;
  }

  /**
   * Resets the document to the state of the no-argument constructor, id included.
   */
  public void clear() {
    id = null;
    fields.clear();
    metadata.clear();
    commands.clear();
  }

  /**
   * The map is read-only, but the lists inside it are the live per-name lists, so changes made to
   * them show up in the document.
   */
  public Map<String,List<PipelineField>> getFields() {
    return Collections.unmodifiableMap(fields);
  }

  /**
   * Return the set of all available field names, including reserved ones.
   *
   * @return set of field names
   */
  public Set<String> getAllFieldNames() {
    // Live key set of the field map, reserved names included.
    return this.fields.keySet();
  }

  /**
   * Return the set of all available field names except fields with prefix {@link PipelineDocument#F_RESERVED_PREFIX}
   *
   * @return set of field names
   */
  public Set<String> getFieldNames() {
    return getFilteredFieldNames(F_RESERVED_PREFIX);
  }

  /**
   * Return the set of the filtered available field names.
   *
   * @param excludePrefixes the field prefixes to exclude from result
   * @return set of the filtered field names
   */
  public Set<String> getFilteredFieldNames(final String... excludePrefixes) {
    // With no prefixes this returns the live key set from getAllFieldNames; otherwise it builds a
    // new set. For example, names {title, _lw_batch, body} with prefix "_lw_" yield {title, body}.
    if ((excludePrefixes == null) || (excludePrefixes.length == 0)) {
      return getAllFieldNames();
    }
    Set<String> names = new HashSet<String>();
    for (String n : getAllFieldNames()) {
      boolean include = true;
      for (String p : excludePrefixes) {
        if (n.startsWith(p)) {
          include = false;
          break;
        }
      }
      if (include) {
        names.add(n);
      }
    }
    return names;
  }

  public boolean hasField(String name) {
    return fields.containsKey(name);
  }

  /**
   * Stores the given lists themselves, not copies, so later changes the caller makes to them
   * change this document; null is ignored.
   */
  public void setFields(Map<String,List<PipelineField>> fields) {
    if(fields != null) {
      this.fields.clear();
      this.fields.putAll(fields);
    }
  }

  public PipelineDocument addField(String name,Object value) {
    addField(name,value,Collections.<Annotation>emptyList());
    return this;
  }

  public PipelineDocument addField(String name,Object value,String... meta) {
    PipelineField fld = new PipelineField(name,value,meta);
    addField(fld);
    return this;
  }

  public PipelineDocument addField(String name,Object value,List<Annotation> annotations) {
    PipelineField fld = new PipelineField(name,value,annotations);
    addField(fld);
    return this;
  }

  /**
   * Every addField overload ends here. It appends to the list for fld.getName() and creates that
   * list on first use, so repeated names accumulate instead of replacing each other.
   */
  public PipelineDocument addField(PipelineField fld) {
    List<PipelineField> ff = fields.get(fld.getName());
    if(ff == null) {
      ff = new ArrayList<PipelineField>();
      fields.put(fld.getName(),ff);
    }
    ff.add(fld);
    return this;
  }

  public PipelineDocument removeFields(String name) {
    fields.remove(name);
    return this;
  }

  /**
   * Delegates to the List<Annotation> overload with no annotations.
   */
  public PipelineDocument setField(String name,Object value) {
    setField(name,value,Collections.<Annotation>emptyList());
    return this;
  }

  /**
   * Empties the existing list in place rather than removing the key, then appends the one new
   * field, so afterwards the name holds exactly one value.
   */
  public PipelineDocument setField(String name,Object value,String... meta) {
    List<PipelineField> ff = fields.get(name);
    if(ff != null) {
      ff.clear();
    }
    return addField(name,value,meta);
  }

  public PipelineDocument setField(String name,Object value,List<Annotation> annotations) {
    List<PipelineField> ff = fields.get(name);
    if(ff != null) {
      ff.clear();
    }
    return addField(name,value,annotations);
  }

  /**
   * Returns the live list when the name exists, so adding to it alters the document; an unknown
   * name gets an immutable empty list.
   */
  public List<PipelineField> getFields(String name) {
    List<PipelineField> res = fields.get(name);
    if(res != null) {
      return res;
    }
    return Collections.<PipelineField>emptyList();
  }

  /**
   * Builds a fresh list of the values in field order; an unknown name gives an immutable empty
   * list.
   */
  public List<Object> getFieldValues(String name) {
    List<PipelineField> ff = fields.get(name);
    if(ff != null) {
      List<Object> res = new ArrayList<Object>(ff.size());
      for(PipelineField f : ff) {
        res.add(f.getValue());
      }
      return res;
    }
    return Collections.<Object>emptyList();
  }

  /**
   * Checks for an empty list as well as a missing one, since a key can stay mapped to a cleared
   * list; both cases give null.
   */
  public PipelineField getFirstField(String name) {
    List<PipelineField> ff = fields.get(name);
    if(ff != null) {
      if(ff.isEmpty() == false) {
        return ff.get(0);
      }
    }
    return null;
  }

  public Object getFirstFieldValue(String name) {
    PipelineField f = getFirstField(name);
    if(f != null) {
      return f.getValue();
    }
    return null;
  }

  public PipelineField getLastField(String name) {
    List<PipelineField> ff = fields.get(name);
    if(ff != null) {
      if(ff.isEmpty() == false) {
        return ff.get(ff.size()-1);
      }
    }
    return null;
  }

  /**
   * Written as the "fields" property: all lists concatenated, grouped by name in the map's
   * iteration order, with each name's values in the order they were added.
   */
  @JsonProperty("fields")
  public List<PipelineField> getFlattenedFields() {
    List<PipelineField> list = new ArrayList<PipelineField>();
    for(List<PipelineField> val : fields.values()) {
      list.addAll(val);
    }
    return list;
  }

  public PipelineDocument setId(String id) {
    this.id = id;
    return this;
  }

  /**
   * Returns null when the raw content field is missing, holds null, or holds anything other than a
   * byte array; only the first value under F_RAW_CONTENT is read.
   */
  public byte[] getContent() {
    PipelineField pf = getFirstField(F_RAW_CONTENT);
    if(pf == null) {
      return null;
    }
    Object o = pf.getValue();
    if(o == null) {
      return null;
    }
    if(o instanceof byte[] == false) {
      return null;
    }
    return (byte[])o;
  }

  /**
   * setField replaces every existing raw content value, so getContent afterwards returns data.
   */
  public void setContent(byte[] data) {
    setField(F_RAW_CONTENT,data);
  }

  /**
   * Returns a read-only snapshot, so commands added afterwards don't appear in it.
   */
  public List<Command> getCommands() {
    return Collections.unmodifiableList(new ArrayList<Command>(commands));
  }

  public void addCommands(List<Command> commands) {
    this.commands.addAll(commands);
  }

  public PipelineDocument addCommand(String cmd,Map<String,String> params) {
    Command c = new Command(cmd,params);
    commands.add(c);
    return this;
  }

  public PipelineDocument addCommand(Command c) {
    commands.add(c);
    return this;
  }

  /**
   * Builds a document with only an id and commands: delete first, then commit when requested, and
   * the commands list keeps that order.
   */
  public static PipelineDocument newDelete(String id,boolean commit) {
    PipelineDocument doc = new PipelineDocument(id);
    doc.addCommand(Command.COMMAND_DELETE);
    if(commit == true) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  public static PipelineDocument newDocument() {
    return new PipelineDocument();
  }

  public static PipelineDocument newDocument(String id) {
    return new PipelineDocument(id);
  }

  /**
   * No id is set. The query travels as the single "query" parameter of a "delete_query" command,
   * followed by a commit when requested.
   */
  public static PipelineDocument newDeleteByQuery(String query,boolean commit) {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand("delete_query",Collections.singletonMap("query",query));
    if(commit == true) {
      doc.addCommand(Command.COMMAND_COMMIT);
    }
    return doc;
  }

  public static PipelineDocument newCommit() {
    PipelineDocument doc = new PipelineDocument();
    doc.addCommand(Command.COMMAND_COMMIT);
    return doc;
  }

  @Override
  public String toString() {
    return "PipelineDocument [id=" + id + ", fields=" + fields + ", metadata=" + metadata
        + ", commands=" + commands + "]";
  }

  /**
   * Compares all four parts. Field lists compare by order, so the same values added in a different
   * order make two documents unequal. hashCode uses the same four parts, which keeps it consistent
   * with equals.
   */
  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    PipelineDocument that = (PipelineDocument)o;

    if(commands != null ? !commands.equals(that.commands) : that.commands != null) return false;
    if(fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
    if(id != null ? !id.equals(that.id) : that.id != null) return false;
    if(metadata != null ? !metadata.equals(that.metadata) : that.metadata != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (fields != null ? fields.hashCode() : 0);
    result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
    result = 31 * result + (commands != null ? commands.hashCode() : 0);
    return result;
  }

}
