/*
 * Sends each key and document pair of an old-API Hadoop job to an IxsaDexWriter. A new writer is
 * opened with the job and task name for each record writer, and closing the record writer closes
 * it. checkOutputSpecs does nothing, so no output check runs before the job starts.
 */
package com.ixsadex.hadoop.io;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LWMapRedOutputFormat implements OutputFormat<Text, PipelineDocumentWritable> {

  private static transient Logger log = LoggerFactory.getLogger(LWMapRedOutputFormat.class);

  @Override
  public void checkOutputSpecs(FileSystem fileSystem, JobConf conf) throws IOException {
  }

  @Override
  public RecordWriter<Text, PipelineDocumentWritable> getRecordWriter(FileSystem ignored, final JobConf job,
      String name, Progressable progress) throws IOException {
    // The writer is opened before the record writer is returned, so writes need no setup of their
    // own; the FileSystem argument is ignored.
    final IxsaDexWriter writer = new IxsaDexWriter(progress);
    writer.open(job, name);
    return new RecordWriter<Text, PipelineDocumentWritable>() {

      @Override public void close(Reporter reporter) throws IOException {
        writer.close();
      }

      @Override public void write(Text key, PipelineDocumentWritable doc) throws IOException {
        writer.write(key, doc);
      }
    };
  }

}
