/*
 * REST path and names of the three recommendation kinds: items for a query, queries for an item
 * and items for an item.
 */
package com.ixsadex.apollojj.common;

public class RecommenderConstants {
    public static final String API_PATH = "/recommend";
    public static final String RECOMMENDER_ITEMS_QUERY = "itemsForQuery";
    public static final String RECOMMENDER_QUERIES_ITEM = "queriesForItem";
    public static final String RECOMMENDER_ITEMS_ITEM = "itemsForItem";
}
