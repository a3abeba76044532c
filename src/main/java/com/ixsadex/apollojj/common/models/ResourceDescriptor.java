package com.ixsadex.apollojj.common.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Describes a registered REST resource: its class name, its URI, the base URI of the API it sits
 * under and its methods. It is the payload of each Curator service instance, so it must read back
 * from the JSON it writes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceDescriptor {
  public final String name;
  public final String uri;
  public final String baseApiUri;
  public final List<ResourceMethodDescriptor> methods;

  @JsonCreator
  public ResourceDescriptor(@JsonProperty("name") String name,
                            @JsonProperty("uri") String uri,
                            @JsonProperty("baseApiUri") String baseApiUri,
                            @JsonProperty("methods") List<ResourceMethodDescriptor> methods) {
    this.name = name;
    this.uri = uri;
    this.baseApiUri = baseApiUri;
    this.methods = methods;
  }

  /**
   * Compares all four members, the same set that hashCode uses; nulls are equal to nulls.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ResourceDescriptor that = (ResourceDescriptor) o;

    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
    if (baseApiUri != null ? !baseApiUri.equals(that.baseApiUri) : that.baseApiUri != null) return false;
    if (methods != null ? !methods.equals(that.methods) : that.methods != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (uri != null ? uri.hashCode() : 0);
    result = 31 * result + (baseApiUri != null ? baseApiUri.hashCode() : 0);
    result = 31 * result + (methods != null ? methods.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ResourceDescriptor{name='" + name + "', uri='" + uri + "', baseApiUri='" + baseApiUri + "', methods=" +
        methods + "}";
  }
}
