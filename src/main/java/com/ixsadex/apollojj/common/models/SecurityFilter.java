package com.ixsadex.apollojj.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The connectors service's answer to which documents of a collection a user may see: a Solr filter
 * query to add to that user's searches.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecurityFilter {
  public final String filter;

  @JsonCreator
  public SecurityFilter(@JsonProperty("filter") String filter) {
    this.filter = filter;
  }
}
