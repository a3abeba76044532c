/*
 * Stores feature specifications as JSON under /features/<name> in ZooKeeper, using the Curator
 * client and the Jackson mapper. Reads turn a missing node into a NOT_FOUND RESTError and any
 * other failure into INTERNAL_SERVER_ERROR. Listing reads each child through the same
 * single-feature lookup. Writes either create the node or merge the new defaults into the stored
 * spec under a version check.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.FeatureSpec;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.zookeeper.data.Stat;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class FeatureStore {

  private static final Logger LOG = LoggerFactory.getLogger(FeatureStore.class);

  private final CuratorComponent curator;
  private final ObjectMapper mapper;

  @Inject
  public FeatureStore(CuratorComponent curator, ObjectMapper mapper) {
    LOG.debug("Initializing {}", FeatureStore.class);

    this.curator = curator;
    this.mapper = mapper;
  }

  @WhenReady
  public void init(CuratorComponent curator) {
  }

  public FeatureSpec getDefaultFeature(String featureId) throws RESTError {
    // The template expands the id into the node path, e.g. feature search gives /features/search.
    URI uri = UriBuilder.fromPath("/features/{feature}").build(featureId);
    final String path = uri.getPath();
    byte[] jsonBytes;
    try {
      if (curator.get().checkExists().forPath(path) == null) {
        throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No such feature: " + featureId);
      }
      jsonBytes = curator.get().getData().forPath(path);
      return mapper.readValue(jsonBytes, FeatureSpec.class);
    } catch (RESTError e) {
      throw e;
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  public List<FeatureSpec> listDefaultFeatures() throws RESTError {
    URI uri = UriBuilder.fromPath("/features").build();
    String path = uri.toString();

    List<String> children;
    try {
      // Creates /features if it is missing, so listing an empty store gives an empty list rather
      // than a ZooKeeper no-node error.
      curator.get().newNamespaceAwareEnsurePath(path).ensure(curator.get().getZookeeperClient());
      children = curator.get().getChildren().forPath("/features");
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    List<FeatureSpec> features = new LinkedList<>();
    for (String id : children) {
      // Each child name is fed back as a feature id, so every entry costs one existence check and
      // one read.
      features.add(getDefaultFeature(id));
    }
    return features;
  }

  public void putDefaultFeature(FeatureSpec spec) throws Exception {
    String path = UriBuilder.fromPath("/features/{feature}").build(spec.name).getPath();
    Stat stat = curator.get().checkExists().forPath(path);
    byte[] data;
    // With no node yet, the spec is written whole and any missing parent nodes are created.
    if (stat == null) {
      data = mapper.writeValueAsBytes(spec);
      curator.get().create().creatingParentsIfNeeded().forPath(path, data);
    } else {
      data = curator.get().getData().forPath(path);
      FeatureSpec existing = mapper.readValue(data, FeatureSpec.class);
      // Stored defaults keep their values unless the new spec has the same key; the other fields
      // of the stored spec are left as they were.
      existing.defaults.putAll(spec.defaults);

      data = mapper.writeValueAsBytes(existing);
      // Writing with the version read earlier makes ZooKeeper reject the update if the node
      // changed in between, and that exception goes to the caller without a retry.
      curator.get().setData().withVersion(stat.getVersion()).forPath(path, data);
    }

  }
}
