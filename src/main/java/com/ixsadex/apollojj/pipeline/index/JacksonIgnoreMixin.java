/*
 * A Jackson mixin that turns off auto-detection of fields and getters for the class it is applied
 * to.
 */
package com.ixsadex.apollojj.pipeline.index;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
getterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class JacksonIgnoreMixin {
}
