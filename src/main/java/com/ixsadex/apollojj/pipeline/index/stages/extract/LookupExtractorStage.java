package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollojj.pipeline.index.config.extract.LookupExtractionRule;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Trie;
import org.apache.commons.collections4.trie.PatriciaTrie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This IndexStage is a dictionary extractor. It extracts all the words in the dictionary
 * from the content of the message and sets them to the target field of the message.
 * Input resources the Dictionary file location ( each word in each line of the file ).
 *
 */
@Stage
public class LookupExtractorStage extends ExtractionStage<LookupExtractionRule, LookupExtractionConfig> {

  private static final Logger log = LoggerFactory.getLogger(LookupExtractorStage.class);

  private final ResourceLoader loader;

  @Inject
  public LookupExtractorStage(ResourceLoader loader) {
    this.loader = loader;
  }

  /**
   * One trie per distinct rule, keyed by the rule's equals and hashCode. The cache has no size or
   * expiry bound, so a loaded trie stays for the life of the stage.
   */
  private final LoadingCache<LookupExtractionRule, Trie<String,String>> trieCache;

  {
    trieCache = CacheBuilder.newBuilder().build(
      new CacheLoader<LookupExtractionRule, Trie<String, String>>() {
        @Override
        public Trie<String, String> load(LookupExtractionRule key) throws Exception {
          return loadTrieForRule(key);
        }
      });
  }

  @Override
  protected PipelineDocument processForEachField(final PipelineDocument tempDocument, final PipelineField field, final String fieldName, final LookupExtractionRule rule) {
    Trie<String, String> trie;
    try {
      trie = trieCache.get(rule);
    } catch (ExecutionException e) {
      // Failures while loading the dictionary, such as an IOException from the loader, are
      // rethrown unchecked without the ExecutionException wrapper.
      throw new RuntimeException(e.getCause());
    }
    // Field values must be Strings for this cast.
    Map<String, List<ExtractedEntity>> entities = extract(
        trie,
        (String) field.getValue(),
        rule.getCaseSensitive(),
        rule.getEntityTypeMap().keySet(),
        rule.getAdditionalEntityMap().keySet());
    for (String entityType : entities.keySet()) {
      for (ExtractedEntity entity : entities.get(entityType)) {
        field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
        // Each match adds one annotation with an inclusive end offset and one target value that
        // keeps the original case.
        tempDocument.addField(rule.target, entity.getText());
      }
    }
    return tempDocument;
  }

  /**
   * Candidate entity starts are every word boundary and every symbol character.
   */
  private final static String NEXT_WORD_SEPARATOR = "\\b|\\p{S}";
  private final static Pattern pattern = Pattern.compile(NEXT_WORD_SEPARATOR, Pattern.DOTALL);
  /**
   * Extracts all entities of the types found in the trie from the provided text.
   * @param trie trie containing the entity to entity type mapping
   * @param text text from which entities would be extracted
   * @param caseSensitive indicates whether the matching should be case sensitive
   * @param entityTypes set of entity types for which entities would be searched
   * @param additionalTypes set of additional entity types for which entities would be searched along with the entityTypes.
   */
  private Map<String, List<ExtractedEntity>> extract(Trie<String, String> trie, String text, Boolean caseSensitive, Set<String> entityTypes, Set<String> additionalTypes) {
    final Map<String, List<ExtractedEntity>> extractedEntities = new HashMap<>();
    for (String entityType: entityTypes) {
      extractedEntities.put(entityType, new ArrayList<ExtractedEntity>());
    }
    for (String entityType: additionalTypes) {
      if (!extractedEntities.containsKey(entityType)) {
        extractedEntities.put(entityType, new ArrayList<ExtractedEntity>());
      }
    }
    // Matching runs on the lower-cased text when case-insensitive, but extracted text is cut from
    // the original so its case is kept.
    final String originalText = text;
    if (!caseSensitive) {
      text = text.toLowerCase();
    }
    final Matcher matcher = pattern.matcher(text);
    while (matcher.find()) {
      int i = matcher.start();
      // Candidates start at two characters and grow one character at a time while the trie still
      // holds keys with that prefix.
      int j = i + 2;
      if(j <= text.length()) {

        SortedMap<String, String> prefixMap = trie.prefixMap(text.substring(i, j));

        while (prefixMap != null && !prefixMap.isEmpty() && j <= text.length()) {
          // A key counts only if it ends at the end of the text or before whitespace or
          // punctuation, so "cat" is not found inside "catalog".
          if (prefixMap.containsKey(text.substring(i, j)) && (j == text.length() || text.substring(j, j + 1).matches("\\s|\\p{Punct}"))) {
            String entityType = trie.get(text.substring(i, j));
            // Types missing from the requested sets are dropped.
            if (entityType != null) {
              Collection<ExtractedEntity> setOfEntities = extractedEntities.get(entityType);
              if (setOfEntities != null && j > i + 1) {
                // The end index is inclusive. For "cat" at i=4, j=7 the entity spans 4 to 6.
                ExtractedEntity extractedEntity = new ExtractedEntity(originalText.substring(i, j), entityType, i, j - 1);
                setOfEntities.add(extractedEntity);
              }
            }
          }
          // Stops at the end of the text before substring(i, ++j) would run past it.
          if (j >= text.length()) {
            break;
          }
          prefixMap = trie.prefixMap(text.substring(i, ++j));
        }
      }

    }
    return extractedEntities;
  }

  @Override
  public Class<LookupExtractionConfig> getStageConfigClass() {
    return LookupExtractionConfig.class;
  }


  /**
   * Loads all the list of entities being provided in the dictionary file locations into a Trie with the value as corresponding entity type.
   * Entities are lower cased unless the rule is case sensitive.
   * @param rule rule providing the dictionary locations and additional entities
   * @return Trie with corresponding entities and the entitytype
   */
  private Trie<String, String> loadTrieForRule(LookupExtractionRule rule) throws Exception {
    // Additional entities are put after the dictionary files, so a term found in both gets the
    // additional entity's type.
    final Trie<String,String> trie = new PatriciaTrie<>();
    for (Map.Entry<String, List<String>> entity : rule.getEntityTypeMap().entrySet()) {
      for (String location : entity.getValue()) {
        loadList(entity.getKey(), location, trie, rule.getCaseSensitive());
      }
    }

    for (Map.Entry<String, List<String>> entityType : rule.getAdditionalEntityMap().entrySet()) {
      for (String entity : entityType.getValue()) {
        if (rule.getCaseSensitive()) {
          trie.put(entity, entityType.getKey());
        } else {
          trie.put(entity.toLowerCase(), entityType.getKey());
        }
      }
    }

    return trie;
  }

  /**
   * Reads all the entities from the dictionary file and store into the given Trie.
   * @param entityType entity type of the entity
   * @param location location of the dictionary for this specific entity type
   * @param trie trie in which the entities should be stored
   * @param caseSensitive indicates whether the value should be case sensitive
   */
  private void loadList(String entityType, String location, Trie<String, String> trie, boolean caseSensitive)
      throws IOException
  {
    // A missing resource is only logged and adds nothing, and rule loading carries on.
    if (loader.exists(location)) {
      final InputStream is = loader.get(location);
      log.info("Loading list from location {}", location);
      final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String s;
      // Each line is decoded as UTF-8 and stored untrimmed as one key, so an empty line adds an
      // empty key.
      try {
        while ((s = br.readLine()) != null) {
          if (caseSensitive) {
            trie.put(s, entityType);
          } else {
            trie.put(s.toLowerCase(), entityType);
          }
        }
      } finally {
        br.close();
        is.close();
      }
    } else {
      log.warn("Could not find list resource at: {}", location);
    }
  }
}
