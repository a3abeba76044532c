/*
 * Mixed into a type, ignores unknown properties and serializes the type with ThrowableSerializer.
 */
package com.ixsadex.apollojj.common.jackson;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(using = ThrowableSerializer.class)
public abstract class ThrowableMixin {
}
