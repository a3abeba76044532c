/*
 * Loads OpenNLP sentence, tokenizer and name-finder models by resource name through a
 * ResourceLoader and keeps each one in memory once built. The three public getters share
 * safeModelGet, which first checks that the resource exists and then asks the matching Guava
 * cache. The cache reads and parses the stream only on the first request for that name. The caches
 * are separate, so one name requested as two model types is loaded twice.
 */
package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.model.BaseModel;

@Singleton
public class OpenNlpModelCache {

  /**
   * The cache loaders read this lazily: field initializers run before the constructor assigns it,
   * but loading only happens after construction.
   */
  private final ResourceLoader loader;

  @Inject
  @SuppressWarnings("unused") //Called by guice reflectively
  public OpenNlpModelCache(ResourceLoader loader) {
    this.loader = loader;
  }

  /**
   * No size or expiry limit is set, so each loaded model stays for the life of this singleton.
   */
  LoadingCache<String, SentenceModel> sentenceModelCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<String, SentenceModel>() {

        @Override
        public SentenceModel load(String key) throws Exception {
          // try-with-resources closes the stream whether the model is built or parsing fails.
          try (InputStream is = loader.get(key)) {
            return new SentenceModel(is);
          }
        }
      });

  LoadingCache<String, TokenizerModel> tokenizerModelCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<String, TokenizerModel>() {

        @Override
        public TokenizerModel load(String key) throws Exception {
          try (InputStream is = loader.get(key)) {
            return new TokenizerModel(is);
          }
        }
      });

  LoadingCache<String, TokenNameFinderModel> tokenNameFinderModelCache = CacheBuilder.newBuilder()
      .build(new CacheLoader<String, TokenNameFinderModel>() {

        @Override
        public TokenNameFinderModel load(String key) throws Exception {
          try (InputStream is = loader.get(key)) {
            return new TokenNameFinderModel(is);
          }
        }
      });

  private <T extends BaseModel> T safeModelGet(String name, LoadingCache<String, T> cache) throws OpenNlpModelException {
    try {
      // This is checked on every call, even for a cached model, so a resource that disappears
      // later reports not found.
      if (!loader.exists(name)) {
        throw new OpenNlpModelException("Model resource '" + name + "' not found");
      }
      try {
        return cache.get(name);
      } catch (ExecutionException e) {
        throw new OpenNlpModelException("Could not retrieve model", e.getCause());
      }
    } catch (IOException e) {
      throw new OpenNlpModelException("Could not list model resource", e);
    }

  }

  public SentenceModel getSentenceModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, sentenceModelCache);
  }

  public TokenizerModel getTokenizerModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, tokenizerModelCache);
  }

  public TokenNameFinderModel getTokenNameFinderModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, tokenNameFinderModelCache);
  }

  public static class OpenNlpModelException extends Exception {

    public OpenNlpModelException(String message) {
      super(message);
    }

    public OpenNlpModelException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
