/*
 * Round-trips a PipelineDocument through PipelineDocumentWritable's write and readFields using
 * Hadoop's in-memory buffers. The document covers metadata, repeated fields, annotations, typed,
 * list and null values, and the null marker itself.
 */
package com.ixsadex.hadoop.io;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

public class PipelineDocumentWritableTest {

  @Test
  public void writeAndReadFieldsCarryIdMetadataValuesAnnotationsAndNullValues() throws Exception {
    PipelineDocument doc = new PipelineDocument("doc-1")
        .addMetadata("source", "hdfs")
        .addField("body_t", "Grüße aus Köln", Arrays.asList(
            new Annotation("token", 0, 5, Collections.singletonMap("lemma", "Gruß")), new Annotation(null, 10, 14, null)))
        .addField("body_t", "second value")
        .addField("count_i", 42)
        .addField("tags_ss", Arrays.asList("a", "b"))
        .addField("empty_s", (Object) null)
        // the null marker as a real value stays a value
        .addField("marker_s", PipelineDocumentWritable.DUMMY_HOLDER);

    DataOutputBuffer out = new DataOutputBuffer();
    new PipelineDocumentWritable(doc).write(out);
    DataInputBuffer in = new DataInputBuffer();
    in.reset(out.getData(), out.getLength());
    PipelineDocumentWritable read = new PipelineDocumentWritable();
    read.readFields(in);

    // readFields must consume exactly the bytes written, no fewer and no more, or the next record
    // in a stream would be read from the wrong offset.
    assertEquals(out.getLength(), in.getPosition());
    // an annotation's null type comes back as ""
    doc.getFirstField("body_t").getAnnotations().get(1).setType("");
    assertEquals(doc, read.getPipelineDocument());
  }
}
