package com.ixsadex.apollojj.component;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollojj.solr.client.SchemaAPI;
import com.ixsadex.apollojj.solr.client.SolrClient;
import com.ixsadex.apollojj.solr.client.models.SolrDynamicField;
import com.ixsadex.apollojj.solr.client.models.SolrField;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.Base64;
import org.apache.solr.common.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrDocumentValidator
{
    private static final Logger LOG = LoggerFactory.getLogger(SolrDocumentValidator.class);

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionStore collectionStore;

    /**
     * At most 100 collection schemas are held, each reloaded 10 minutes after it was loaded, so
     * Solr schema changes show up here within that window.
     */
    private final LoadingCache<String, SolrSchema> schemaCache = CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .build(
            new CacheLoader<String, SolrSchema>() {
              @Override
              public SolrSchema load(String collectionId) throws Exception {
                Map<String, SolrField> fields = new HashMap<>();
                Map<String, SolrDynField> dynFields = new HashMap<>();
                LOG.info("CacheLoader collection="+collectionId);
                ItemReadStore.ItemAndVersion<Collection> collection = collectionStore.getItem(collectionId);
                // A missing collection or Solr client still produces an empty schema that stays
                // cached, so every field is reported as not in schema until the entry expires.
                if (!collection.isPresent()) {
                  LOG.warn("The Collection with id '"+collectionId+"' does not exist");
                } else {
                  String solrCollectionName = collection.get().solrParams.name;
                  SolrClient cli = searchClusterComponent.getSolrClientForCollection(collectionId);
                  if (null != cli) {
                    SchemaAPI api = cli.getSchemaAPI();
                    fields = api.getFieldsAsMap(solrCollectionName);
                    for (Map.Entry<String, SolrDynamicField> entry : api.getDynamicFieldsAsMap(solrCollectionName).entrySet()) {
                      // The constructor throws on a pattern with no leading or trailing '*'. That
                      // aborts the load, and schemaCache.get then throws ExecutionException.
                      dynFields.put(entry.getKey(), new SolrDynField(entry.getValue()));
                    }
                    LOG.info("Loaded schema for collection="+collectionId);
                  } else {
                    LOG.warn("Unable to get a Solr client for collection "+collectionId+", schema validation won't work");
                  }
                }
                return new SolrSchema(fields, dynFields);
              }
          });

  private static class SolrSchema {

    public final Map<String, SolrField> fields;
    public final Map<String, SolrDynField> dynFields;

    public SolrSchema(Map<String, SolrField> fields, Map<String, SolrDynField> dynFields) {
      this.fields = fields;
      this.dynFields = dynFields;
    }
  }

  /** dynamic field with its wildcard pattern parsed ahead of time */
  private static class SolrDynField extends SolrField {

    boolean ending;
    String token;

    SolrDynField(SolrField sf) throws Exception {
      super(sf.name, sf.type, sf.indexed, sf.stored, sf.multiValued);
      this.omitNorms = sf.omitNorms;
      this.required = sf.required;
      this.termOffsets = sf.termOffsets;
      this.termPositions = sf.termPositions;
      this.termVectors = sf.termVectors;
      
      // "foo_*" gives a prefix match on "foo_", and "*_s" gives a suffix match on "_s". A bare "*"
      // leaves an empty token that matches every name.
      if (name.endsWith("*")) {
        ending = true;
        token = name.substring(0, name.length() - 1);
      } else if (name.startsWith("*")) {
        ending = false;
        token = name.substring(1);
      } else {
        throw new Exception("invalid dynamic field pattern '"+name+"'");
      }
    }
    public boolean matches(String field) {
      if (ending) {
        return field.startsWith(token);
      } else {
        return field.endsWith(token);
      }
    }
  }

  @Inject
  public SolrDocumentValidator(SearchClusterComponent searchClusterComponent,
                               CollectionStore collectionStore) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionStore = collectionStore;
  }

  /**
   * Matches both plain and trie type names, such as "date" and "tdate".
   */
  private static final Pattern datePattern = Pattern.compile("^t?date$");
  private static final Pattern intPattern = Pattern.compile("^t?int$");
  private static final Pattern longPattern = Pattern.compile("^t?long$");
  // TODO: expand the field type names that indicate if a field is a text field
  // I've seen 'text_*', 'string', 'alphaonly' ...
  private static final Pattern textPattern = Pattern.compile("^(string|text.*|alpha.*|.*_en)$");

  /**
   * Check incoming doc against the collection's Solr schema for CRUD operations on Solr.
   * TODO: if enforce==false, then this method does not make any changes (best effort).
   * TODO: should we throw an exception if problems?
   *
   * @param doc      document to validate
   * @param collection id of the Apollo collection
   * @return list of errors (field, value, error). An empty list means validation passed.
   */
  public List<ValidationError> validateDocument(
      String collection, SolrInputDocument doc, java.util.Collection<String> customDateFormats, boolean enforce)
  throws ExecutionException {
    java.util.Collection<String> dateFormats = getDateFormats(customDateFormats);
    List<ValidationError> errors = new ArrayList<>();
    SolrSchema solrSchema = schemaCache.get(collection);
    // check for invalid characters in field names and rename
    String[] names = doc.getFieldNames().toArray(new String[0]);
    for (String name : names) {
      Matcher m = UNSAFE_PATTERN.matcher(name);
      if (m.find()) {
        String newName = m.replaceAll("_");
        errors.add(new ValidationError(name, null, "contains invalid characters, rename to "+newName));
        if (enforce) {
          java.util.Collection<Object> vals = doc.getFieldValues(name);
          doc.removeField(name);
          doc.addField(newName, vals);
        }
      }
    }
    // Read the names again so this pass sees the fields under their new names from the rename pass
    // above.
    names = doc.getFieldNames().toArray(new String[0]);
    for (String name : names) {
      if (name == null) {
        // remove any null named fields
        if (enforce)
          doc.remove(name);
        // The error records the literal text "null" because the field itself has no name.
        errors.add(new ValidationError("null", null, "discarded null field name"));
      } else {
        java.util.Collection<Object> values = doc.getFieldValues(name);
        if (null == values || values.size() == 0) {
          if (enforce)
            doc.remove(name);
          errors.add(new ValidationError(name, null, "discarded null field value"));
        } else {
          // lookup the field in the static schema definition and any dynamic field patterns
          SolrField solrField = solrSchema.fields.get(name);
          if (solrField == null) {
            // check for a matching dynamic field; as in Solr, the longest pattern wins ("*_s" over "*")
            for (SolrDynField sf : solrSchema.dynFields.values()) {
              if (sf.matches(name) && (solrField == null || sf.name.length() > solrField.name.length())) {
                solrField = sf;
              }
            }
          }
          if (solrField == null) {
            // rename anything with unknown fields, could be typos
            String newName = rename(name);
            errors.add(new ValidationError(name, null, "not in schema, rename to "+newName));
            if (enforce) {
              doc.remove(name);
              // Values are turned into strings so they can go into the catch-all renamed field
              // whatever its type.
              values = stringify(values);
              doc.addField(newName, values);
            }
          } else {
            boolean isDate = datePattern.matcher(solrField.type).matches();
            if (isDate) {
              // check for multiple date values in non-multiValue field, rename additional values
              if (enforce) doc.remove(name);

              boolean multi = solrField.multiValued;
              boolean set = false;
              for (Object o : values) {
                // Once one date is set on a non-multiValued field, every later value is renamed,
                // even if it is valid.
                if (multi || !set) {
                  if (o instanceof Date) {
                    if (enforce) doc.addField(name, o);
                    set = true; // dates are fine as is
                  } else {
                    String dateTime = o.toString();
                    Date validDate = null;
                    try {
                      validDate = DateUtil.parseDate(dateTime, dateFormats);
                    } catch (ParseException e) {
                      String newName = rename(name);
                      errors.add(new ValidationError(name,dateTime, "invalid date string, rename to "+newName));
                      // Unparseable strings go to the renamed field whether or not the field is
                      // multiValued.
                      if (enforce) doc.addField(newName, dateTime);
                    }
                    if (validDate != null) {
                      if (enforce) doc.addField(name, validDate);
                      set = true;
                    }
                  }
                } else {
                  String newName = rename(name);
                  errors.add(new ValidationError(name,o, "multiple values for non-multiValue field, rename to "+newName));
                  if (enforce) doc.addField(newName, o);
                }
              }

            } else {
              // int and long checks are similar, need to parse out the value
              if (intPattern.matcher(solrField.type).matches()) {
                if (enforce) doc.remove(name);
                for (Object o : values) {
                  if (o instanceof Number && ((Number)o).longValue() == ((Number)o).intValue()) {
                    // Numbers are narrowed with intValue, so 3.9 becomes 3. One beyond int range
                    // is checked as text below.
                    if (enforce) doc.addField(name, ((Number)o).intValue());
                  } else {
                    try {
                      // Going through Double accepts "12", "12.0" and "1e3" (stored as 1000), and
                      // truncates "7.8" to 7. Anything else, including null and a number beyond int
                      // range, lands in the catch.
                      Double parsed = Double.parseDouble(String.valueOf(o));
                      if (parsed.intValue() != parsed.longValue()) throw new NumberFormatException("beyond int range");
                      if (enforce) doc.addField(name, parsed.intValue());
                    } catch (Exception e) {
                      String newName = rename(name);
                      errors.add(new ValidationError(name,o, "invalid integer,  rename to "+newName));
                      if (enforce) doc.addField(newName, o);
                    }
                  }
                }
              } else if (longPattern.matcher(solrField.type).matches()) {
                if (enforce) doc.remove(name);
                for (Object o : values) {
                  if (o instanceof Number) {
                    if (enforce) doc.addField(name, ((Number)o).longValue());
                  } else {
                    try {
                      // A whole number is read exactly; through a double, one beyond 2^53 would
                      // change.
                      Long exact = Longs.tryParse(String.valueOf(o).trim());
                      long parsed = exact != null ? exact : Double.valueOf(String.valueOf(o)).longValue();
                      if (enforce) doc.addField(name, parsed);
                    } catch (Exception e) {
                      String newName = rename(name);
                      errors.add(new ValidationError(name,o, "invalid long, rename to "+newName));
                      if (enforce) doc.addField(newName, o);
                    }
                  }
                }
              }
              if (enforce) {
                // The int and long checks above put the converted values in place and renamed the
                // ones they refused; the check below works on what they kept.
                values = doc.getFieldValues(name);
                if (values == null) values = Collections.emptyList();
              }

              // the catchall is multiple values in a non-multiValue field
              // choices are to overwrite (including destructive partial updates) or rename (yuck)
              // For string fields or text fields that are not indexed, the best option
              // is to concat duplicate values. TODO: need to revisit how stored but not indexed fields work with string fields
              if (!solrField.multiValued && values.size() > 1) {
                if (enforce) doc.remove(name);
                // Concatenation is used only for text-like types that are not indexed; every other
                // type keeps the first value and renames the rest.
                if (textPattern.matcher(solrField.type).matches() && !solrField.indexed) {
                  errors.add(new ValidationError(name,values, "multiple string values in non-multiValue field, concatenate unique with \' \'"));
                  if (enforce) {
                    // LinkedHashSet keeps first-seen order and drops repeats, so ["a", "b", "a"]
                    // becomes "a b".
                    LinkedHashSet<String> uniq = new LinkedHashSet<>(values.size());
                    for (Object o : values)
                      uniq.add(o.toString());

                    StringBuilder sb = new StringBuilder();
                    for (String s : uniq) {
                      if (sb.length() > 0) sb.append(' ');
                      sb.append(s);
                    }
                    doc.setField(name, sb.toString());
                  }
                } else {
                  errors.add(new ValidationError(name,values, "multiple values in non-multiValue field, keep first and rename all to "+rename(name)));
                  if (enforce) {
                    // values.size() > 1 here, so the first next() always has an element.
                    Iterator<Object> it = values.iterator();

                    // keep first value
                    Object v = it.next();
                    doc.setField(name, v);

                    // add rest to new field
                    String newName = rename(name);
                    // The renamed field takes the first value as well, so it ends up holding every
                    // value (and any renamed above) while the original keeps only the first.
                    doc.addField(newName, v);
                    while (it.hasNext()) {
                      v = it.next();
                      doc.addField(newName, v);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // TODO: if schemaless, then just return the errors and caller will decide what to do
    // note we keep the errors as they will be useful to end-users
    return errors;
  }

  /**
   * Custom formats are added to the defaults, not put in their place. The HashSet does not keep
   * any order between formats.
   */
  private java.util.Collection<String> getDateFormats(java.util.Collection<String> customDateFormats) {
    java.util.Collection<String> dateFormats = DateUtil.DEFAULT_DATE_FORMATS;
    if (customDateFormats != null && !customDateFormats.isEmpty()) {
      Set<String> res = new HashSet<>(DateUtil.DEFAULT_DATE_FORMATS);
      res.addAll(customDateFormats);
      dateFormats = res;
    }
    return dateFormats;
  }

  public static java.util.Collection<Object> stringify(java.util.Collection<Object> values) {
    ArrayList<Object> res = new ArrayList<>(values.size());
    for (Object v : values) {
      if (v instanceof Date)
        v = DateUtil.getThreadLocalDateFormat().format((Date)v);
      else if (v instanceof byte[])
        v = Base64.byteArrayToBase64((byte[])v, 0, ((byte[])v).length);
      else if (v instanceof ByteBuffer) {
        ByteBuffer bytes = (ByteBuffer)v;
        // Only the bytes between position and limit are encoded. array() needs a heap buffer
        // backed by an array.
        v = Base64.byteArrayToBase64(bytes.array(), bytes.position(), bytes.limit() - bytes.position());
      } else
        if (v.getClass().isArray()) {
          // deepToString renders primitive arrays too; the brackets of the wrapping array are cut.
          String s = Arrays.deepToString(new Object[] {v});
          v = s.substring(1, s.length() - 1);
        } else
          v = v.toString();
      res.add(v);
    }
    return res;
  }

  /**
   * Matches any non-word character except '.', so dots survive in renamed fields: "a-b c.d"
   * becomes "a_b_c.d".
   */
  private static final Pattern UNSAFE_PATTERN = Pattern.compile("[\\W&&[^\\.]]");
  /**
   * rename("my-field") gives "attr_my_field_". A name that is already safe still gets the prefix
   * and suffix.
   */
  public String rename(String field) {
    field = UNSAFE_PATTERN.matcher(field).replaceAll("_");
    return "attr_" + field + "_";
  }

}
