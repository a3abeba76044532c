/*
 * Media type constants that JAX-RS does not define, each given as a string for annotations and as
 * a parsed MediaType.
 */
package com.ixsadex.apollojj.rest;

import javax.ws.rs.core.MediaType;

public class ExtraMediaTypes extends MediaType
{
  public static final String APPLICATION_WILDCARD = "application/*";
  public static final MediaType APPLICATION_WILDCARD_TYPE = MediaType.valueOf( APPLICATION_WILDCARD );

  public static final String TEXT_WILDCARD = "text/*";
  public static final MediaType TEXT_WILDCARD_TYPE = MediaType.valueOf( TEXT_WILDCARD );

  public static final String TEXT_JSON = "text/json";
  public static final MediaType TEXT_JSON_TYPE = MediaType.valueOf( TEXT_JSON );

  /**
   * The qs=0.9 parameter lowers this type's server-side quality, so when a client accepts several
   * types, Jersey prefers other producible types at the default quality of 1.0.
   */
  public static final String PIPELINE_DOCUMENT = "application/vnd.ixsadex-document;qs=0.9";
  public static final MediaType PIPELINE_DOCUMENT_TYPE = MediaType.valueOf( PIPELINE_DOCUMENT );
}
