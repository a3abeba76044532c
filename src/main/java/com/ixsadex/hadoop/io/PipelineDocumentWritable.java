package com.ixsadex.hadoop.io;

import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for carrying a PipelineDocument around in the Hadoop cluster.
 */
public class PipelineDocumentWritable implements Writable {

  /**
   * Written in place of a null field value. A non-null String "--NA--" is serialized as JSON with
   * quotes, so it never equals this marker.
   */
  public static final String DUMMY_HOLDER = "--NA--";
  
  private static transient Logger log = LoggerFactory.getLogger(PipelineDocumentWritable.class);

  protected PipelineDocument document;

  protected static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  /**
   * Constructor
   */
  public PipelineDocumentWritable() {
  }

  /**
   * Constructor
   * @param document The PipelineDocument to carry around in Hadoop.
   */
  public PipelineDocumentWritable(PipelineDocument document) {
    this.document = document;
  }

  /**
   * Get the PipelineDocument that is encapsulated by this Writable class.
   * @return The PipelineDocument held by this Writable.
   */
  public PipelineDocument getPipelineDocument() { return this.document; }

  /**
   * Set the PipelineDocument that is to be encapsulated by this Writable class.
   * @param document The PipelineDocument to carry with this Writable.
   */
  public void setPipelineDocument(PipelineDocument document) { this.document = document; }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write(DataOutput dataOutput) throws IOException {
    // Wire order is id, metadata, fields; readFields must consume them in exactly this order.
    writeString(document.getId(), dataOutput);
    writeMetadata(document.getMetadata(), dataOutput);
    writeDocFields(document.getFields(), dataOutput);
  }

  /**
   * A helper method to write a String to a byte output stream.
   * @param value The String to convert to a byte array and write to a DataOutput.
   * @param dataOutput The DataOutput stream.
   * @throws IOException Thrown if there are problems writing the byte array.
   */
  protected void writeString(String value, DataOutput dataOutput) throws IOException {
    // Use Text as a convenience class for storing a String into the DataOutput.
    if (value != null) {
      Text.writeString(dataOutput, value);
    } else {
      // A null id is written as "", so it reads back as "" rather than null.
      Text.writeString(dataOutput, "");
    }
  }

  /**
   * A helper method to read a String from the data input.
   * @param in The byte input stream.
   * @return The String to read from the input stream.
   * @throws IOException Thrown if there are problems reading the String.
   */
  protected String readString(DataInput in) throws IOException {
    // Use Text as a convenience class for reading a String from the DataInput.
    return Text.readString(in);
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public void readFields(DataInput dataInput) throws IOException {
    String id = readString(dataInput);

    // Now create the document.
    document = new PipelineDocument(id, new ArrayList<PipelineField>(), null, null);

    readMetadata(dataInput);
    readDocFields(dataInput);
  }

  /**
   * Read the doc fields from the data input.
   * @param in The DataInput to read from.
   * @throws IOException Thrown if there are problems reading the DataInput.
   */
  protected void readDocFields(DataInput in) throws IOException {
    // Layout: count of field names, then for each name the name string, a field count and that
    // many fields. The name itself is only consumed; each field is added under its own name.
    int len = in.readInt();
    if (len > 0) {
      // Load the fields (don't forget about annotations).
      for (int i = 0; i < len; i++) {
        String key = readString(in);
        if (key != null) {
          int lenFields = in.readInt();
          for (int j = 0; j < lenFields; j++) {
            PipelineField field = readPipelineField(in);
            if (field != null) {
              document.addField(field);
            }
          }
        }
      }
    }
  }

  /**
   * Write the doc fields to the data output.
   * @param fields The fields to write to the DataOutput.
   * @param dataOutput The byte stream to write to.
   * @throws IOException Thrown if there are problems writing to the DataOutput.
   */
  protected void writeDocFields(Map<String, List<PipelineField>> fields, DataOutput dataOutput) throws IOException {
    // Null and empty maps both write 0, so a reader cannot tell them apart.
    if (fields != null && !fields.isEmpty()) {
      int len = fields.size();
      // Indicate the size of the fields hash map.
      dataOutput.writeInt(len);
      // Now write each field name followed by the fields stored under it.
      for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
        writeString(entry.getKey(), dataOutput);
        // Need to write the number of fields that are coming up.
        dataOutput.writeInt(entry.getValue().size());
        for (PipelineField next : entry.getValue()) {
          writePipelineField(next, dataOutput);
        }
      }
    } else {
      // Indicate that there are no fields.
      dataOutput.writeInt(0);
    }
  }

  /**
   * Write a PipelineField out as a byte array.
   * @param field The PipelineField instance to convert to a byte array.
   * @param out The byte stream to write out the byte array to.
   * @throws IOException Thrown if there is a problem writing to the byte stream.
   */
  protected void writePipelineField(PipelineField field, DataOutput out) throws IOException {
    // Write out the field name
    writeString(field.getName(), out);

    // Values travel as JSON and are read back as plain Object, so the type can change: 5L is
    // written as "5" and returns as Integer 5.
    Object theVal = field.getValue();
    if (theVal != null) {
      String valAsString = objectMapper.writeValueAsString(theVal);
      writeString(valAsString, out);
    } else {
      // The marker stands in for null so the reader can skip parsing.
      writeString(DUMMY_HOLDER, out);
    }

    // Write out any annotations that are present.
    List<Annotation> annots = field.getAnnotations();
    // Null and empty annotation lists both write 0.
    if (annots != null && !annots.isEmpty()) {
      out.writeInt(annots.size());
      for (Annotation annot : annots) {
        writeAnnotation(annot, out);
      }
    } else {
      out.writeInt(0);
    }
  }

  /**
   * Read in a PipelineField from the input stream.
   * @param in The byte input stream.
   * @return An initialized PipelineField instance.
   * @throws IOException Thrown if there are problems reading the PipelineField.
   */
  protected PipelineField readPipelineField(DataInput in) throws IOException {
    // Field layout: name, value string (JSON or the null marker), annotation count, then the
    // annotations.
    PipelineField result = new PipelineField();

    // Load the field name
    String name = readString(in);
    if (name != null) {
      result.setName(name);
    }

    String theValStr = readString(in);
    // The marker means the value was null; it stays unset.
    if (theValStr != null && !theValStr.equals(DUMMY_HOLDER)) {
      Object theVal = objectMapper.readValue(theValStr, Object.class);
      if (theVal != null) {
        // Value can be a wide variety of things with a JSON serialization, so deserialize into an Object.
        result.setValue(theVal);
      } else {
        // Reached when the JSON text is the literal null.
        log.warn("Couldn't convert JSON string: {}", theValStr);
      }
    }

    List<Annotation> annots = new ArrayList<Annotation>();

    int len = in.readInt();
    if (len > 0) {
      // Load in the annotations
      for (int i = 0; i < len; i++) {
        Annotation annot = readAnnotation(in);
        if (annot != null) {
          annots.add(annot);
        }
      }
      // Set only when the count is positive, so a field with no annotations keeps the
      // PipelineField default.
      result.setAnnotations(annots);
    }

    return result;
  }

  /**
   * Write an Annotation for a PipelineField to a DataOutput.
   * @param annot The Annotation to write.
   * @param out The DataOutput to write the annotation to.
   * @throws IOException Thrown if there are problems writing to the DataOutput.
   */
  protected void writeAnnotation(Annotation annot, DataOutput out) throws IOException {
    // Annotation layout: type, start and end as longs, feature count, then key/value string pairs.
    // A null type, key or value comes back as "".
    writeString(annot.getType(), out);
    out.writeLong(annot.getStart());
    out.writeLong(annot.getEnd());
    Map<String, String> features = annot.getFeatures();
    if (features != null && !features.isEmpty()) {
      out.writeInt(features.size());
      for (Map.Entry<String, String> entry : features.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    } else {
      out.writeInt(0);
    }
  }

  /**
   * Load in a PipelineField Annotation.
   * @param in The DataInput field to read data from.
   * @return The Annotation read from the data input.
   * @throws IOException Thrown if there are problems reading the Annotation byte data.
   */
  protected Annotation readAnnotation(DataInput in) throws IOException {
    Annotation annotation = new Annotation();
    String type = readString(in);
    annotation.setType(type); // The annotation type.
    annotation.setStart(in.readLong()); // The start position in the content.
    annotation.setEnd(in.readLong()); // The end position in the content.

    // Now see if any features came over too.
    int featuresSize = in.readInt();
    // Features are added only when at least one came over.
    if (featuresSize > 0) {
      Map<String, String> features = new HashMap<String, String>();
      for (int i = 0; i < featuresSize; i++) {
        String key = readString(in);
        String val = readString(in);
        features.put(key, val);
      }
      annotation.addFeatures(features);
    }

    return annotation;
  }

  /**
   * Read the Document's metadata from the byte input.
   * @param in The DataInput stream.
   * @throws IOException Thrown if there are problems reading from the DataInput.
   */
  protected void readMetadata(DataInput in) throws IOException {
    // Layout: entry count, then key and value strings per entry. Null keys or values are read back
    // as "".
    int len = in.readInt();

    if (len > 0) {
      // Load the metadata
      for (int i = 0; i < len; i++) {
        String key = readString(in);
        String val = readString(in);
        document.addMetadata(key, val);
      }
    }
  }

  /**
   * Write the Document's metadata to the byte output.
   * @param metadata The metadata to write.
   * @param out the DataOutput stream.
   * @throws IOException Thrown if there are problems writing to the DataOutput.
   */
  protected void writeMetadata(Map<String, String> metadata, DataOutput out) throws IOException {
    // Null and empty metadata both write 0.
    if (metadata != null && !metadata.isEmpty()) {
      // Write out the metadata
      out.writeInt(metadata.size());
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
        writeString(entry.getKey(), out);
        writeString(entry.getValue(), out);
      }
    } else {
      out.writeInt(0);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o) {
    // Equality is delegated to the wrapped documents.
    PipelineDocumentWritable otherDocument = (PipelineDocumentWritable) o;
    return getPipelineDocument().equals(otherDocument.getPipelineDocument());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Hashes on the id alone.
    return document.getId().hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "PipelineDocumentWritable{" +
        "document=" + document +
        '}';
  }

}
