/*
 * Configures and submits a map-only Hadoop job through the old mapred API. TextInputFormat passes
 * each line, keyed by its byte offset, to LineMapper. Because there are no reducers, the mapper's
 * pairs go straight to LWMapRedOutputFormat.
 */
package com.ixsadex.hadoop.io;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Example map-only job: each line of the input becomes a document with the id "{file name}-{byte offset}"
 * and the field body_t, sent through LWMapRedOutputFormat to the service's index pipeline. The service,
 * pipeline and collection are IxsaDexWriter's keys, given with -D.
 */
public class IndexLinesJob extends Configured implements Tool {

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new IndexLinesJob(), args));
  }

  @Override
  public int run(String[] args) throws Exception {
    JobConf conf = new JobConf(getConf(), IndexLinesJob.class);
    conf.setJobName(IndexLinesJob.class.getName());
    conf.setInputFormat(TextInputFormat.class);
    // Only args[0] is read; running without an argument throws ArrayIndexOutOfBoundsException
    // before anything is submitted.
    FileInputFormat.setInputPaths(conf, new Path(args[0]));
    conf.setMapperClass(LineMapper.class);
    // With zero reduce tasks the mapper output skips sort and shuffle and goes directly to the
    // output format.
    conf.setNumReduceTasks(0);
    conf.setOutputFormat(LWMapRedOutputFormat.class);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(PipelineDocumentWritable.class);
    // runJob blocks until the job ends and throws IOException if it fails, so run returns 0 only
    // after a successful job.
    JobClient.runJob(conf);
    return 0;
  }

  public static class LineMapper implements Mapper<LongWritable, Text, Text, PipelineDocumentWritable> {
    private String file;

    @Override public void configure(JobConf conf) {
      file = new Path(conf.get("mapreduce.map.input.file", "line")).getName();
    }

    @Override public void close() {
    }

    @Override
    public void map(LongWritable offset, Text line, OutputCollector<Text, PipelineDocumentWritable> out,
        Reporter reporter) throws IOException {
      // The key is the byte offset where the line starts, not a line number, so the line at byte
      // 120 of a.txt gets the id a.txt-120.
      PipelineDocument doc = new PipelineDocument(file + "-" + offset.get()).addField("body_t", line.toString());
      out.collect(new Text(doc.getId()), new PipelineDocumentWritable(doc));
    }
  }
}
