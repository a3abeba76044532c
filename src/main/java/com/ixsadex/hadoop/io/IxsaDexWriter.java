package com.ixsadex.hadoop.io;

import com.ixsadex.apollojj.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a task's documents to the service's index pipeline: POST
 * {service.url}/v1/index-pipelines/{pipeline}/collections/{collection}/index?echo=false with a JSON list of
 * PipelineDocument (application/vnd.ixsadex-document), every batch.size documents and at close. When commit
 * is true (the default), the last request of a writer that wrote documents ends with a commit command. Each
 * document is serialized when it is written, so the caller may reuse its Writable and document.
 */
public class IxsaDexWriter {
  public static final String SERVICE_URL = "com.ixsadex.hadoop.io.service.url";
  public static final String PIPELINE = "com.ixsadex.hadoop.io.pipeline";
  public static final String COLLECTION = "com.ixsadex.hadoop.io.collection";
  public static final String BATCH_SIZE = "com.ixsadex.hadoop.io.batch.size";
  public static final String COMMIT = "com.ixsadex.hadoop.io.commit";

  public static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8765";
  public static final String DEFAULT_PIPELINE = "default";
  public static final int DEFAULT_BATCH_SIZE = 500;

  private static final Logger log = LoggerFactory.getLogger(IxsaDexWriter.class);
  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  private final Progressable progress;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private int pendingCount;
  private long written;
  private URL url;
  private int batchSize;
  private boolean commit;
  private String name;

  public IxsaDexWriter(Progressable progress) {
    this.progress = progress;
  }

  public void open(JobConf job, String name) throws IOException {
    String collection = job.get(COLLECTION);
    if (collection == null || collection.isEmpty()) {
      throw new IOException(COLLECTION + " is not set");
    }
    String base = job.get(SERVICE_URL, DEFAULT_SERVICE_URL).replaceAll("/+$", "");
    url = new URL(base + "/v1/index-pipelines/" + encode(job.get(PIPELINE, DEFAULT_PIPELINE)) + "/collections/"
        + encode(collection) + "/index?echo=false");
    batchSize = Math.max(1, job.getInt(BATCH_SIZE, DEFAULT_BATCH_SIZE));
    commit = job.getBoolean(COMMIT, true);
    this.name = name;
    log.info("{} sends to {} in batches of {}", name, url, batchSize);
  }

  /**
   * A document without an id takes the key as its id; a null document is skipped.
   */
  public void write(Text key, PipelineDocumentWritable value) throws IOException {
    PipelineDocument doc = value == null ? null : value.getPipelineDocument();
    if (doc == null) {
      return;
    }
    if ((doc.getId() == null || doc.getId().isEmpty()) && key != null && key.getLength() > 0) {
      doc = new PipelineDocument(doc).setId(key.toString());
    }
    add(doc);
    written++;
    if (pendingCount >= batchSize) {
      send();
    }
    progress();
  }

  public void close() throws IOException {
    if (commit && written > 0) {
      add(PipelineDocument.newCommit());
    }
    if (pendingCount > 0) {
      send();
    }
    log.info("{} sent {} documents to {}", name, written, url);
  }

  private void add(PipelineDocument doc) throws IOException {
    pending.write(pendingCount == 0 ? '[' : ',');
    pending.write(mapper.writeValueAsBytes(doc));
    pendingCount++;
  }

  private void send() throws IOException {
    pending.write(']');
    progress();
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    try {
      c.setConnectTimeout(30000);
      c.setReadTimeout(300000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setFixedLengthStreamingMode(pending.size());
      // the service's own document type, read as PipelineDocument as is; it reads plain JSON as arbitrary
      // objects, keeping only each field's name and value
      c.setRequestProperty("Content-Type", "application/vnd.ixsadex-document");
      c.setRequestProperty("Accept", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        pending.writeTo(out);
      }
      int status = c.getResponseCode();
      if (status / 100 != 2) {
        InputStream error = c.getErrorStream();
        throw new IOException("POST " + url + " answered " + status + ": "
            + (error == null ? "" : IOUtils.toString(error, StandardCharsets.UTF_8)));
      }
      IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
    } finally {
      // a refused batch is dropped too: the task fails with the exception
      c.disconnect();
      pending.reset();
      pendingCount = 0;
    }
    progress();
  }

  private void progress() {
    if (progress != null) {
      progress.progress();
    }
  }

  private static String encode(String segment) throws IOException {
    return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
  }
}
