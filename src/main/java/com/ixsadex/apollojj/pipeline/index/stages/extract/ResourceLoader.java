/*
 * Abstracts access to named resources: open a stream, test whether one exists, or list the
 * available names.
 */
package com.ixsadex.apollojj.pipeline.index.stages.extract;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ResourceLoader {

  public InputStream get(String resourceName) throws IOException;

  boolean exists(String resourceName) throws IOException;

  List<String> listResources() throws IOException;
}
