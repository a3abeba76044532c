/*
 * Runs TextToBytesJob in Hadoop's local mode through ToolRunner, then reads its SequenceFile
 * output directly. It checks the key and value classes, and that each input line, in order and
 * including an empty one, comes back as its UTF-8 bytes.
 */
package com.ixsadex.hadoop.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextToBytesJobTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void eachLineBecomesOneBytesWritableOfItsUtf8Bytes() throws Exception {
    File in = tmp.newFile("in.txt");
    List<String> lines = Arrays.asList("hello", "café", "", "last line");
    Files.write(in.toPath(), lines, UTF_8);
    File hadoopTmp = tmp.newFolder("hadoop");
    File out = new File(tmp.getRoot(), "out");

    // in Hadoop's local mode, in this JVM, as main runs it
    assertEquals(0, ToolRunner.run(new TextToBytesJob(),
        new String[] {"-D", "hadoop.tmp.dir=" + hadoopTmp, in.getPath(), out.getPath()}));
    // the generic options reach the job: its staging area is under the hadoop.tmp.dir given
    assertTrue(new File(hadoopTmp, "mapred/staging").isDirectory());

    List<byte[]> values = new ArrayList<>();
    try (SequenceFile.Reader reader = new SequenceFile.Reader(new Configuration(),
        SequenceFile.Reader.file(new Path(out.getPath(), "part-00000")))) {
      assertEquals(NullWritable.class, reader.getKeyClass());
      assertEquals(BytesWritable.class, reader.getValueClass());
      BytesWritable value = new BytesWritable();
      // The reader reuses one BytesWritable, and its backing array can be longer than the record,
      // so copyBytes takes just the valid length for each record.
      while (reader.next(NullWritable.get(), value)) {
        values.add(value.copyBytes());
      }
    }
    // The empty line still yields a record, so four lines must give four values.
    assertEquals(lines.size(), values.size());
    for (int i = 0; i < lines.size(); i++) {
      assertArrayEquals(lines.get(i).getBytes(UTF_8), values.get(i));
    }
    assertEquals(5, values.get(1).length); // "é" is 2 bytes
  }
}
