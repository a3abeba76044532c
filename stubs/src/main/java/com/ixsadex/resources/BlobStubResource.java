package com.ixsadex.resources;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.BlobConstants;
import com.ixsadex.apollojj.common.ServiceName;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Blob;
import com.ixsadex.apollojj.component.ConfigurationComponent;
import com.ixsadex.apollojj.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollojj.component.HistoryStore;
import com.ixsadex.apollojj.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * STAND-IN: this resource stands in for the blob service of the larger product, which this
 * project does not contain. It serves the files of one folder as read-only blobs, so that the
 * index stages that load word lists and models through BlobStoreResourceLoader
 * (client/resources/BlobClientResource) find a "blobs" service. Only the two calls that loader
 * makes are served: the list of blob manifests (GET /blobs) and a blob's bytes (GET /blobs/{id}).
 * Uploads and deletes are not: put files in the folder instead.
 * <p/>
 * The folder is the configuration key {@value #DIR_KEY}, by default {@link #DEFAULT_DIR}. A blob's
 * name (its id) is the name of a regular, non-hidden file directly in that folder; its version is
 * the file's modification time in milliseconds.
 * <p/>
 * It lives in com.ixsadex.resources, a package that Jersey scans for resources and that is not the
 * project's own, and it registers in the service registry under "blobs" like the project's
 * resources.
 */
@Singleton
@ServiceName(BlobConstants.NAME)
@Path(BlobConstants.API_PATH)
public class BlobStubResource extends CuratorRegisteredResource {

  public static final String DIR_KEY = BlobConstants.CONFIG_SUBSET + ".dir";
  public static final String DEFAULT_DIR = new File(System.getProperty("java.io.tmpdir"), "apollo-blobs").getPath();

  private static final String DEFAULT_CONTENT_TYPE = MediaType.APPLICATION_OCTET_STREAM;

  /**
   * MD5 sums by file path, kept while the file's size and modification time stay the same.
   */
  private final ConcurrentMap<String, Sum> sums = new ConcurrentHashMap<>();

  @Inject
  public BlobStubResource(CuratorServiceRegistryComponent serviceRegistry,
                          HistoryStore historyStore,
                          ConfigurationComponent config,
                          ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    log.info("Blob service stand-in serving the files of {} ({})", getDir().getAbsolutePath(), DIR_KEY);
  }

  /**
   * The manifests of all blobs, sorted by name. A missing folder holds no blobs.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Blob> listBlobManifests() throws RESTError {
    File[] files = getDir().listFiles();
    List<Blob> blobs = new ArrayList<>();
    if (files == null) {
      return blobs;
    }
    Arrays.sort(files);
    for (File file : files) {
      if (isBlob(file)) {
        blobs.add(manifest(file));
      }
    }
    return blobs;
  }

  /**
   * The bytes of a blob, with its content type. 404 when there is no such blob.
   */
  @GET
  @Path("{id}")
  public Response getBlob(@PathParam("id") String id) throws RESTError {
    File file = getFile(id);
    return Response.ok(file, contentType(file)).build();
  }

  private File getDir() {
    return new File(config.getString(DIR_KEY, DEFAULT_DIR));
  }

  /**
   * Only names of files directly in the folder are blob ids; anything that would lead out of it
   * is not found.
   */
  private File getFile(String id) throws RESTError {
    if (id == null || id.isEmpty() || id.equals(".") || id.equals("..") || id.contains("/") || id.contains("\\")) {
      throw notFound(id);
    }
    File file = new File(getDir(), id);
    if (!isBlob(file)) {
      throw notFound(id);
    }
    return file;
  }

  private static boolean isBlob(File file) {
    return file.isFile() && !file.isHidden() && !file.getName().startsWith(".");
  }

  private static RESTError notFound(String id) {
    return new RESTError(Response.Status.NOT_FOUND, Errors.General, "No blob named '" + id + "'");
  }

  private Blob manifest(File file) throws RESTError {
    long length = file.length();
    long modified = file.lastModified();
    int size = length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
    return new Blob(file.getName(), contentType(file), size, new Date(modified), modified, md5(file, length, modified));
  }

  private static String contentType(File file) {
    try {
      String type = Files.probeContentType(file.toPath());
      return type != null ? type : DEFAULT_CONTENT_TYPE;
    } catch (IOException e) {
      return DEFAULT_CONTENT_TYPE;
    }
  }

  private String md5(File file, long length, long modified) throws RESTError {
    String key = file.getAbsolutePath();
    Sum sum = sums.get(key);
    if (sum != null && sum.length == length && sum.modified == modified) {
      return sum.md5;
    }
    try (InputStream in = Files.newInputStream(file.toPath())) {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[64 * 1024];
      int n;
      while ((n = in.read(buffer)) >= 0) {
        digest.update(buffer, 0, n);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        hex.append(String.format("%02x", b & 0xff));
      }
      sums.put(key, new Sum(length, modified, hex.toString()));
      return hex.toString();
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not read blob '" + file.getName() + "'", e);
    }
  }

  private static final class Sum {
    final long length;
    final long modified;
    final String md5;

    Sum(long length, long modified, String md5) {
      this.length = length;
      this.modified = modified;
      this.md5 = md5;
    }
  }
}
