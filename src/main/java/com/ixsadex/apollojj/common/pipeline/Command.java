/*
 * Carries a command name and string parameters alongside pipeline documents. Jackson builds and
 * writes it through the annotated constructor and getters, and equality compares name and
 * parameters.
 */
package com.ixsadex.apollojj.common.pipeline;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A command that travels with a pipeline document, such as "delete" or "commit", with its
 * parameters.
 */
public class Command {
  /**
   * Both shared constants hold an empty, unmodifiable parameter map, so they can be reused without
   * being changed.
   */
  public static final Command COMMAND_DELETE = new Command("delete", null);
  public static final Command COMMAND_COMMIT = new Command("commit", null);

  private final String name;
  private final Map<String,String> params;

  @JsonCreator
  public Command(@JsonProperty("name") String name, @JsonProperty("params") Map<String,String> params) {
    this.name = name;
    // Copying the given map keeps later changes by the caller out of this command. Equals still
    // treats a null and an empty map alike, since both end up empty.
    this.params = params == null ? Collections.<String,String>emptyMap() : new HashMap<String,String>(params);
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("params")
  public Map<String,String> getParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Command)) {
      return false;
    }
    Command other = (Command) o;
    return name.equals(other.name) && params.equals(other.params);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + params.hashCode();
  }

  @Override
  public String toString() {
    return "Command{" + name + ", " + params + "}";
  }
}
