package com.ixsadex.apollojj.rest.mixins;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Hides the "features" property of a collection from JSON.
 */
@JsonIgnoreProperties(value = {"features"})
public abstract class CollectionMixin {
}
