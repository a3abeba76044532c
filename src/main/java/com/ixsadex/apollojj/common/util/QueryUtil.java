package com.ixsadex.apollojj.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Some helpers related to queries, such as cleaning them up
 *
 *
 **/
public final class QueryUtil {

  private static Pattern URL_ENCODED = Pattern.compile("%[0-9a-fA-F]{2}");
  private static Pattern HTML_ENTITIES = Pattern.compile("\\&[a-zA-Z]{2,5};");
  private static Pattern SPACE_PATTERN = Pattern.compile("\\s+");
  private static Pattern PUNCT_PATTERN = Pattern.compile("\\p{Punct}+");//we only worry about ascii punctuation

  /**
   * Do some standard cleanup
   *
   *
   * @param query The query; may be null
   * @param lowercase Whether to lowercase it.
   * @param noPunct Whether to strip punctuation
   * @return The cleaned up string.  May return null if the {@code query == null}.
   **/
  public static String cleanup(String query, boolean lowercase, boolean noPunct) {
    if (query == null) {
      return null;
    }
    if (query.length() == 0) {//nothing to trim
      return query;
    }
    //decode first
    if (URL_ENCODED.matcher(query).find()) {
      try {
        query = URLDecoder.decode(query, "UTF-8");
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        //ignore: a stray '%' leaves the query as it was
      }
    }
    //handle any HTML entities
    if (HTML_ENTITIES.matcher(query).find()) {
      query = StringEscapeUtils.unescapeHtml(query);
    }
    if (noPunct){
     // Punctuation becomes a space rather than nothing, so "a,b" gives "a b".
     query = PUNCT_PATTERN.matcher(query).replaceAll(" ");
    }
    if (lowercase) {
      query = query.toLowerCase();
    }
    //dedup spaces
    query = SPACE_PATTERN.matcher(query).replaceAll(" ");
    query = query.trim();
    return query;
  }
}
