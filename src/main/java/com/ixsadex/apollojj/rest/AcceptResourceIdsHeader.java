/*
 * Holds a parsed Accept-<service> header value, which is either match-all or a fixed set of ids
 * that matches checks by exact string. toString rebuilds the header value, and build produces the
 * header name for a service, for example "Accept-foo".
 */
package com.ixsadex.apollojj.rest;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Parse a comma-delimited list of resource ids (or "*" for all) from an Accept-{Service-Id} header
 */
public class AcceptResourceIdsHeader {
  private static final String STAR = "*";
  public static final AcceptResourceIdsHeader MATCH_ALL = new AcceptResourceIdsHeader( STAR );

  private final boolean matchAll;
  private final Collection<String> resourceIds;

  public AcceptResourceIdsHeader( String commaDelimitedString ) {
    if ( commaDelimitedString.equals( STAR ) ) {
      matchAll = true;
      resourceIds = Collections.emptySet();
    } else {
      // Tokens are trimmed and deduplicated, so "a, b,a" becomes the set {a, b}. Only the exact
      // string * selects match-all; a * inside a list is kept as an ordinary id.
      String[] tokens = commaDelimitedString.split( "," );
      Collection<String> tokenSet = new HashSet<String>( tokens.length );
      for ( String token : tokens ) {
        tokenSet.add( token.trim() );
      }
      matchAll = false;
      resourceIds = Collections.unmodifiableCollection( tokenSet );
    }
  }

  public boolean matches( String resourceId ) {
    return matchAll | resourceIds.contains( resourceId );
  }

  @Override
  public String toString() {
    if ( matchAll ) {
      return STAR;
    } else {
      // The rejoined ids follow HashSet iteration order, not their order in the original header.
      return Joiner.on( "," ).join( resourceIds );
    }
  }

  public static String build( String serviceName ) {
    return "Accept-" + serviceName;
  }
}
