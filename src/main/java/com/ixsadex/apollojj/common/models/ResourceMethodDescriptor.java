/*
 * Holds a description of one REST method and its parameters in final fields, built from JSON
 * through the annotated creators with unknown properties skipped. Equality and hashing are by
 * value over every field, nested ParamNameAndClass lists included, so descriptors compare equal
 * after a JSON round trip and can serve as hash keys. The lists are kept as given, not copied, so
 * changing a passed list changes the descriptor and its hash.
 */
package com.ixsadex.apollojj.common.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Describes one method of a REST resource: its URI, Java method name, HTTP verb, path and query
 * parameters, whether it takes a request body, and the resource types whose ids it expects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceMethodDescriptor {
  public final String uri;
  public final String name;
  public final String verb;
  public final List<ParamNameAndClass> pathParams;
  public final List<ParamNameAndClass> queryParams;
  /**
   * A Boolean, so a missing hasEntity reads back as null rather than false, and equals tells null
   * apart from false.
   */
  public final Boolean hasEntity;
  public final List<String> expectsIDsFor;

  /**
   * Stores each argument as given, null included; the caller must not change the lists afterwards
   * while the descriptor is used as a hash key.
   */
  @JsonCreator
  public ResourceMethodDescriptor(@JsonProperty("uri") String uri,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("verb") String verb,
                                  @JsonProperty("pathParams") List<ParamNameAndClass> pathParams,
                                  @JsonProperty("queryParams") List<ParamNameAndClass> queryParams,
                                  @JsonProperty("hasEntity") Boolean hasEntity,
                                  @JsonProperty("expectsIDsFor") List<String> expectsIDsFor) {
    this.uri = uri;
    this.name = name;
    this.verb = verb;
    this.pathParams = pathParams;
    this.queryParams = queryParams;
    this.hasEntity = hasEntity;
    this.expectsIDsFor = expectsIDsFor;
  }

  /**
   * Compares all seven members, the same set that hashCode uses; nulls are equal to nulls.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass, not instanceof, so a subclass instance never equals a base instance and
    // equals stays symmetric.
    if (o == null || getClass() != o.getClass()) return false;

    ResourceMethodDescriptor that = (ResourceMethodDescriptor) o;

    if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (verb != null ? !verb.equals(that.verb) : that.verb != null) return false;
    // List equality is element-wise and order-sensitive, so the same parameters in another order
    // make two descriptors unequal.
    if (pathParams != null ? !pathParams.equals(that.pathParams) : that.pathParams != null) return false;
    if (queryParams != null ? !queryParams.equals(that.queryParams) : that.queryParams != null) return false;
    if (hasEntity != null ? !hasEntity.equals(that.hasEntity) : that.hasEntity != null) return false;
    if (expectsIDsFor != null ? !expectsIDsFor.equals(that.expectsIDsFor) : that.expectsIDsFor != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from uri's hash (0 when null) and folds in each later field as 31 * result + hash, in
    // the order equals checks them, with int overflow wrapping. For example, with only verb set to
    // "GET", the result is the hash of "GET" times 31 to the fourth power.
    int result = uri != null ? uri.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (verb != null ? verb.hashCode() : 0);
    result = 31 * result + (pathParams != null ? pathParams.hashCode() : 0);
    result = 31 * result + (queryParams != null ? queryParams.hashCode() : 0);
    result = 31 * result + (hasEntity != null ? hasEntity.hashCode() : 0);
    result = 31 * result + (expectsIDsFor != null ? expectsIDsFor.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Null fields print as null; string fields are quoted, and lists use their own toString.
    return "ResourceMethodDescriptor{uri='" + uri + "', name='" + name + "', verb='" + verb + "', pathParams=" +
        pathParams + ", queryParams=" + queryParams + ", hasEntity=" + hasEntity + ", expectsIDsFor=" +
        expectsIDsFor + "}";
  }

  /**
   * A parameter's name, the simple name of its Java class, and, for a path parameter that holds the
   * id of another service's resource, that service's name (otherwise null).
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ParamNameAndClass {
    public final String name;
    public final String className;
    public final String serviceRef;

    @JsonCreator
    public ParamNameAndClass(@JsonProperty("name") String name,
                             @JsonProperty("className") String className,
                             @JsonProperty("serviceRef") String serviceRef) {
      this.name = name;
      this.className = className;
      this.serviceRef = serviceRef;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Uses the same exact-class check as the outer equals, so only ParamNameAndClass instances
      // of the same class compare equal.
      if (o == null || getClass() != o.getClass()) return false;

      ParamNameAndClass that = (ParamNameAndClass) o;

      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      if (className != null ? !className.equals(that.className) : that.className != null) return false;
      if (serviceRef != null ? !serviceRef.equals(that.serviceRef) : that.serviceRef != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Uses the same 31-fold as the outer hashCode over name, className and serviceRef, so two
      // params that are equal by equals always hash alike.
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (className != null ? className.hashCode() : 0);
      result = 31 * result + (serviceRef != null ? serviceRef.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ParamNameAndClass{name='" + name + "', className='" + className + "', serviceRef='" + serviceRef + "'}";
    }
  }
}
