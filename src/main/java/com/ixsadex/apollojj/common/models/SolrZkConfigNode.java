/*
 * Node of a Solr configuration tree kept in ZooKeeper, holding its name, parent path, version,
 * children and raw value. Serialization leaves out empty properties. Nodes sort by their full
 * ZooKeeper path.
 */
package com.ixsadex.apollojj.common.models;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.utils.ZKPaths;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Object representation for Solr ZK config node.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class SolrZkConfigNode implements Comparable<SolrZkConfigNode> {
  public String name;
  public String parent;
  public URI href;
  public int version;
  public boolean isDir;
  public List<SolrZkConfigNode> children = new ArrayList<>();
  public byte[] value;
  public ConfigType type;

  public enum ConfigType {
    STOPWORDS,
    SYNONYMS
  }

  @Override
  public int compareTo(SolrZkConfigNode o) {
    String fullPath = ZKPaths.makePath(parent, name);
    String otherFullPath = ZKPaths.makePath(o.parent, o.name);
    return fullPath.compareTo(otherFullPath);
  }
}
