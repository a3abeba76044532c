/*
 * Builds one layered Archaius configuration from system properties, environment variables, JNDI,
 * polled local override files, an empty placeholder composite and classpath defaults.
 * createConfiguration adds these sources in that order, and ConcurrentCompositeConfiguration
 * searches its children in the order they were added, so earlier sources take precedence. The
 * override directory is resolved from the sources added before it. buildConfiguration and
 * loadCascadedProperties both add an environment-specific file ahead of the plain file. Both hand
 * each file to tryLoadConfiguration, which wraps it in a polled DynamicConfiguration and skips
 * files that fail to load.
 */
package com.ixsadex.apollojj.config;

import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicConfiguration;
import com.netflix.config.FixedDelayPollingScheduler;
import com.netflix.config.sources.URLConfigurationSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.JNDIConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApolloConfigurationFactory {

  private static final Logger log = LoggerFactory.getLogger(ApolloConfigurationFactory.class);

  /**
   * Name under which the inner composite holding every classpath default is registered, as the
   * last child of the outer configuration.
   */
  public static final String CLASSPATH_DEFAULT_PROPERTIES = "classpath:defaults";

  /**
   * Name of the empty composite that createConfiguration places after the local overrides and
   * ahead of the classpath defaults.
   */
  public static final String ZK_CONFIG_PLACEHOLDER = "zk.placeholder";


  public static final String ENV_CONFIG_NAME = "environment variables";

  public static final String JNDI_CONFIG_NAME = "JNDI properties";

  public static final String SYS_CONFIG_NAME = "system properties";

  public static final String DEFAULT_GLOBAL_FILENAME_BASE = "config-local";
  public static final String DEFAULT_CONF_DIR = "META-INF/conf/";
  public static final String DEFAULT_FILENAME_BASE = "config";
  public static final String PROJECT_NAME = "apollo";

  /**
   * With the defaults, local overrides are read from config-local.properties (plus
   * config-local-<env>.properties) in the resolved directory, and classpath defaults from
   * config.properties and META-INF/conf/config.properties.
   */
  public ConcurrentCompositeConfiguration createConfiguration() {
    return createConfiguration(DEFAULT_GLOBAL_FILENAME_BASE, DEFAULT_CONF_DIR, DEFAULT_FILENAME_BASE);
  }

  /**
   * Boolean.getBoolean is true only when the named system property equals "true", ignoring case,
   * so both switches leave their source enabled unless they are set exactly that way.
   */
  public ConcurrentCompositeConfiguration createConfiguration(String globalFilenameBase, String defaultConfDir, String... filenameBases) {

    final ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
    if (!Boolean.getBoolean("archaius.dynamicProperty.disableSystemConfig")) {
      addSystemConfiguration(config);
    }

    if (!Boolean.getBoolean("archaius.dynamicProperty.disableEnvironmentConfig")) {
      addEnvConfiguration(config);
    }

    // JNDI has no switch; addJndiConfiguration always tries it and only logs when it is
    // unavailable.
    addJndiConfiguration(config);

    // check if there is a directory where config files should be placed
    String home = config.getString("apollo.home", "/opt/ixsadex/apollo");
    // This lookup runs against the sources already added, so system properties, environment
    // variables or JNDI can choose the directory. The order is apollo.conf.dir, then conf.dir,
    // then <home>/conf; the default home gives /opt/ixsadex/apollo/conf.
    String globalConfDir = config.getString("apollo.conf.dir", config.getString("conf.dir", new File(home, "conf").getPath()));
    // Local overrides go in after system, environment and JNDI sources, so any of those still wins
    // over a value in an override file.
    addLocalOverrides(config, globalConfDir, globalFilenameBase);
    addZKPlaceholders(config);

    // The classpath defaults share one child slot added last, so they lose to every other source.
    // Within it, filename bases are added in the order given, so an earlier base beats a later
    // one.
    final ConcurrentCompositeConfiguration compositeConfiguration = new ConcurrentCompositeConfiguration();
    config.addConfiguration(compositeConfiguration, ApolloConfigurationFactory.CLASSPATH_DEFAULT_PROPERTIES);
    for (String filenameBase : filenameBases) {

      addClasspathDefaults(compositeConfiguration, defaultConfDir, filenameBase);
    }

    return config;
  }

  /**
   * The lookup of java:comp/env runs first only to find out whether that context exists, before a
   * JNDIConfiguration is attached to it. NoInitialContextException is a subclass of
   * NamingException, so it must be caught first to get its own message.
   */
  private void addJndiConfiguration(ConcurrentCompositeConfiguration config) {
    try {
      Context c = new InitialContext();
      c.lookup("java:comp/env");
      final JNDIConfiguration jndiConfiguration = new JNDIConfiguration("java:comp/env");
      config.addConfiguration(jndiConfiguration, JNDI_CONFIG_NAME);
    } catch (NoInitialContextException e) {
      log.debug("JNDI not configured");
    } catch (NamingException e) {
      log.debug("Nothing under comp/env to load from JNDI.");
    } catch (RuntimeException ex) {
      log.warn("Exception while attempting to load properties from JNDI: " + ex.getMessage());
    }
  }

  private void addEnvConfiguration(ConcurrentCompositeConfiguration config) {
    final EnvironmentConfiguration envConfig = new EnvironmentConfiguration();
    config.addConfiguration(envConfig, ENV_CONFIG_NAME);
  }

  private void addSystemConfiguration(ConcurrentCompositeConfiguration config) {
    final SystemConfiguration sysConfig = new SystemConfiguration();
    config.addConfiguration(sysConfig, SYS_CONFIG_NAME);
  }

  private void addZKPlaceholders(ConcurrentCompositeConfiguration config) {
    config.addConfiguration(new ConcurrentCompositeConfiguration(), ZK_CONFIG_PLACEHOLDER);
  }

  /**
   * The override composite is registered under the URL of the base name without an extension, for
   * example "file:/opt/ixsadex/apollo/conf/config-local" for the defaults.
   */
  private void addLocalOverrides(ConcurrentCompositeConfiguration config, String confDir, String filenameBase) {
    final ConcurrentCompositeConfiguration localOverrideConfig = buildConfiguration(confDir, filenameBase);
    config.addConfiguration(localOverrideConfig, getFileURL(confDir, filenameBase));
  }

  /**
   * The bare name is looked up at the classpath root before the copy under defaultConfDir, so
   * "config.properties" outranks "META-INF/conf/config.properties".
   */
  private void addClasspathDefaults(ConcurrentCompositeConfiguration config, String defaultConfDir, String filenameBase) {
    // load defaults from classpath
    config.addConfiguration(loadCascadedProperties(filenameBase), "classpath:" + filenameBase);

    final String basePathAndFilename = new File(defaultConfDir, filenameBase).getPath();
    config.addConfiguration(loadCascadedProperties(basePathAndFilename), "classpath:" + basePathAndFilename);
  }

  /**
   * An environment from the Archaius deployment context adds "<base>-<env>.properties" before
   * "<base>.properties". With environment "prod", config-local-prod.properties overrides
   * config-local.properties. A null or empty environment loads only the plain file.
   */
  private ConcurrentCompositeConfiguration buildConfiguration(String confDir, String filenameBase) {
    final ConcurrentCompositeConfiguration localOverrideConfig = new ConcurrentCompositeConfiguration();

    final String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    if (environment != null && environment.length() > 0) {
      String envConfigFileName = filenameBase + '-' + environment + ".properties";
      String fileURL = getFileURL(confDir, envConfigFileName);

      tryLoadConfiguration(localOverrideConfig, fileURL);
    }

    String configFileName = getFileURL(confDir, filenameBase + ".properties");
    tryLoadConfiguration(localOverrideConfig, configFileName);
    return localOverrideConfig;
  }

  /**
   * Each file becomes its own DynamicConfiguration that a FixedDelayPollingScheduler keeps
   * re-reading. A missing file shows up as a RuntimeException caused by FileNotFoundException and
   * is logged only at debug level. Other failures are logged as errors. In both cases the file is
   * left out, and the caller carries on.
   */
  private void tryLoadConfiguration(ConcurrentCompositeConfiguration localOverrideConfig, String configFileURL) {
    try {

      final URLConfigurationSource configurationSource = new URLConfigurationSource(configFileURL);
      final DynamicConfiguration oneConfig = new DynamicConfiguration(configurationSource, new FixedDelayPollingScheduler());
      localOverrideConfig.addConfiguration(oneConfig, configFileURL);
    } catch (RuntimeException e) {
      if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {
        // file not found exception is not an error.  No need to log an error.  Only log to debug.
        log.debug("file " + configFileURL + " not found. It won't be used. ");
      } else {
        log.error("Error loading configuration file " + configFileURL + ". Attempting to continue, but this file won't be loaded:", e);
      }
    }
  }

  private String getFileURL(String dir, String filename) {
    // Directories starting with "." yield a relative file URL, e.g. "file:./conf/a.properties". Any
    // other directory becomes an absolute, normalized file URL; for example ("/opt/x/conf",
    // "a.properties") gives "file:/opt/x/conf/a.properties".
    if (dir.startsWith(".")) {
      return "file:" + new File(dir, filename).getPath();
    }

    try {
      // normalize() removes "." and ".." segments, so "/opt/x/../conf" plus "a.properties" becomes
      // "file:/opt/conf/a.properties". A MalformedURLException is rethrown unchecked, which aborts
      // createConfiguration.
      return Paths.get(dir, filename).normalize().toUri().toURL().toExternalForm();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Error while parsing directory " + dir + " and filename " + filename + ":", e);
    }
  }


  /**
   * Reads from the classpath in the same order that buildConfiguration uses for the file system:
   * every "<base>-<env>.properties" resource first, then every "<base>.properties". An IOException
   * from one lookup is logged, and the other lookup still runs.
   */
  public ConcurrentCompositeConfiguration loadCascadedProperties(String configNameBase) {
    final ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    // If per-environment properties are availabe
    String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    if (environment != null && environment.length() > 0) {
      String envConfigFileName = configNameBase + '-' + environment + ".properties";
      try {
        loadConfigurationFromClasspath(loader, config, envConfigFileName, environment);
      } catch (IOException e) {
        log.warn("Exception while attempting to look for configuration files matching '" + envConfigFileName + "'. Continuing, but some properties may not be loaded. ", e);
      }

    }

    String configFileName = configNameBase + ".properties";
    try {
      loadConfigurationFromClasspath(loader, config, configFileName, null);
    } catch (IOException e) {
      log.warn("Exception while attempting to look for configuration files matching '" + configFileName + "'. Continuing, but some properties may not be loaded. ", e);
    }

    return config;
  }

  /**
   * getResources returns every resource with this name visible to the thread's context class
   * loader. Each is added in enumeration order, so a copy found earlier shadows later copies of
   * the same key.
   */
  private void loadConfigurationFromClasspath(ClassLoader loader, ConcurrentCompositeConfiguration config, String configFileName, String environment) throws IOException {

    // load every classpath resource with this name
      final Enumeration<URL> resources = loader.getResources(configFileName);
      while (resources.hasMoreElements()) {
        final URL url = resources.nextElement();
        if (url != null) {
          tryLoadConfiguration(config, url.toExternalForm());
        }
      }
  }


  /**
   * Prints the file URL for /tmp/test, then reads its "results" property through a polled
   * DynamicConfiguration.
   */
  public static void main(String[] args) {
    String configFileName = null;
    try {
      configFileName = new File("/tmp", "test").toURI().toURL().toExternalForm();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    System.out.println(configFileName);

    final DynamicConfiguration dynamicConfiguration = new DynamicConfiguration(new URLConfigurationSource(configFileName), new FixedDelayPollingScheduler());
    System.out.println(dynamicConfiguration.getString("results"));

  }

}
