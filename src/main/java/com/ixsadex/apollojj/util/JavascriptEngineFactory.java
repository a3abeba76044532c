package com.ixsadex.apollojj.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/** Factory used to create a new {@link javax.script.ScriptEngine} of the Javascript variety, e.g.
 * it will find "nashorn", "rhino", "javascript", etc. */
public class JavascriptEngineFactory {

  /** ScriptEngines are stateful: such as valid bindings. So, they will always be thread local */
  private static final ThreadLocal<ScriptEngine> engineThreadLocal = new ThreadLocal<ScriptEngine>() {
    @Override
    protected ScriptEngine initialValue() {
      return getNew();
    }
  };
  /**
   * Tried in this order; the first name the manager resolves wins.
   */
  public static final String[] ENGINES = new String[]{"nashorn", "rhino", "javascript"};

  /**
   * Null means not yet checked. The engine of whichever thread calls first decides the value for
   * all threads.
   */
  private static volatile Boolean compilable = null;

  /** Get an instance of javascript engine */
  public static ScriptEngine getNew() {
    // A fresh manager per call, so each engine returned is independent of the others.
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = null;
    for (String engineName : ENGINES) {
      engine = manager.getEngineByName(engineName);
      if (engine != null) {
        break;
      }
    }
    if (engine == null) {
      throw new IllegalStateException("Could not find Javascript engine on the classpath. " +
        "This is a fatal error.");
    }
    return engine;
  }

  /** Get or create the thread local javascript engine. */
  public static ScriptEngine get() {
    return engineThreadLocal.get();
  }

  /** Whether the thread local engine is {@link Compilable}; checked once and then cached. */
  public static boolean isCompilable() {
    // Two threads may both see null and compute the value; both write the same result for the same
    // engine type.
    if (compilable == null) {
      compilable = JavascriptEngineFactory.get() instanceof Compilable;
    }
    return compilable;
  }
}
