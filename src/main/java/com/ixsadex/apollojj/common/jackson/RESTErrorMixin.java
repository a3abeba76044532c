/*
 * Mixed into a type, skips stackTrace and unknown properties; JsonSerializer.None selects no
 * custom serializer.
 */
package com.ixsadex.apollojj.common.jackson;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"stackTrace"})
@JsonSerialize(using = JsonSerializer.None.class)
public abstract class RESTErrorMixin {
}
