/*
 * Runs a map-only job that reads text lines from the first path argument and stores each line as
 * raw UTF-8 bytes under a null key, in a SequenceFile at the second path. With no reducers, the
 * mapper's output goes straight to the output format.
 */
package com.ixsadex.hadoop.io;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileOutputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TextToBytesJob extends Configured implements Tool {

  public static void main(String[] args) throws Exception {
    // The value returned by run is discarded here, so it is not the process exit code.
    ToolRunner.run(new TextToBytesJob(), args);
  }

  @Override
  public int run(String[] args) throws Exception {
    // args must hold at least two entries; otherwise this line or the next throws before the job
    // is configured.
    Path input = new Path(args[0]);
    Path output = new Path(args[1]);
    final JobConf conf = new JobConf(getConf());
    conf.setJarByClass(TextToBytesJob.class);
    conf.setJobName(TextToBytesJob.class.getName());
    conf.setInputFormat(TextInputFormat.class);
    TextInputFormat.setInputPaths(conf, input);
    conf.setOutputFormat(SequenceFileOutputFormat.class);
    SequenceFileOutputFormat.setOutputPath(conf, output);
    conf.setMapperClass(TextToBytesMapper.class);
    conf.setMapOutputKeyClass(NullWritable.class);
    conf.setMapOutputValueClass(BytesWritable.class);
    conf.setOutputKeyClass(NullWritable.class);
    conf.setOutputValueClass(BytesWritable.class);
    // Zero reduce tasks make the job map-only, so the map output classes must match the final
    // output classes.
    conf.setNumReduceTasks(0);

    JobClient.runJob(conf);
    // runJob throws when the job fails, so 0 is returned only after the job succeeds.
    return 0;
  }

  public static class TextToBytesMapper implements Mapper<LongWritable, Text, NullWritable, BytesWritable> {

    @Override public void configure(JobConf conf) {
    }

    @Override public void close() throws IOException {
    }

    @Override
    public void map(LongWritable key, Text line, OutputCollector<NullWritable, BytesWritable> collector,
        Reporter reporter) throws IOException {
      // The byte offset key is ignored. A line such as "héllo" encodes to 6 bytes, since é takes
      // two bytes in UTF-8.
      byte[] bytes = line.toString().getBytes(Charset.forName("UTF-8"));
      BytesWritable output = new BytesWritable();
      // A new writable per line, sized exactly to the line, keeps a shorter line from carrying
      // leftover bytes of a longer one.
      output.set(bytes, 0, bytes.length);
      collector.collect(NullWritable.get(), output);
    }
  }

}
