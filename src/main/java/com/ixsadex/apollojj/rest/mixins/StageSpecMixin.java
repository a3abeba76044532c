package com.ixsadex.apollojj.rest.mixins;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Hides the "stageClass" property of a stage spec from JSON.
 */
@JsonIgnoreProperties(value = {"stageClass"})
public class StageSpecMixin {
}
