/*
 * Wraps the entity tag from an If-Match request header and falls back to a weak tag of -1 when the
 * header is absent. A malformed header becomes a 400 Bad Request response, and toInt and toLong
 * parse the tag's value as a number.
 */
package com.ixsadex.apollojj.rest;

import com.ixsadex.apollojj.common.error.Errors;
import com.ixsadex.apollojj.common.error.RESTError;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class IfMatchHeader {
  /**
   * The literal values include the quotes because entity tags are sent as quoted strings.
   */
  public static final String MINUS_ONE = "\"-1\"";
  public static final String ZERO = "\"0\"";

  public static final String DEFAULT_VALUE = MINUS_ONE;
  public static final IfMatchHeader DEFAULT = new IfMatchHeader( new EntityTag( "-1", true) );

  private final EntityTag etag;

  public IfMatchHeader() {
    this(DEFAULT_VALUE);
  }

  public IfMatchHeader( final String ifMatch ) {
    try {
      if(ifMatch == null) {
        etag = new EntityTag( "-1", true );
      } else {
        // valueOf strips the quotes, so a header of "5" gives a tag whose value is 5, and toInt
        // then returns 5.
        etag = EntityTag.valueOf( ifMatch );       
      }
    } catch( Exception e ) {
      final RESTError error = new RESTError( Response.Status.BAD_REQUEST, Errors.WebApplication, "Could not parse If-Match header: '" + ifMatch + "'" );
      throw new WebApplicationException( error.toResponse() );
    }
  }

  public IfMatchHeader( final EntityTag etag) {
    if(etag == null) {
      throw new IllegalStateException("EntityTag cannot be null");
    }
    this.etag = etag;
  }

  public EntityTag get() {
    return etag;
  }

  public int toInt() {
    // Throws NumberFormatException for a non-numeric tag value such as abc.
    return Integer.parseInt( etag.getValue() );
  }

  public long toLong() {
    return Long.parseLong( etag.getValue() );
  }

  @Override
  public String toString() {
    return etag.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IfMatchHeader that = (IfMatchHeader) o;

    if (!etag.equals(that.etag)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return etag.hashCode();
  }
}
