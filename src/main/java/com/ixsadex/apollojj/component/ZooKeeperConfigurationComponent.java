package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.CloseableRegistry;
import com.ixsadex.apollojj.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollojj.startup.WhenReady;
import com.ixsadex.apollojj.util.ComparableVersion;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicWatchedConfiguration;
import com.netflix.config.source.ZooKeeperConfigurationSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.SerializationException;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeperConfigurationComponent adds ZooKeeper configuration to the chain that is used by Archaius.
 * Default properties are read from [zk.default.config.root] and override properties from [zk.config.root],
 * both inserted into the composite configuration at the same index.
 */
@AutoBindSingleton
@Singleton
public class ZooKeeperConfigurationComponent implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperConfigurationComponent.class);

    public static final String ZK_CONFIG_ROOT_PATH = "zk.config.root";
    public static final String ZK_DEFAULT_CONFIG_ROOT_PATH = "zk.default.config.root";

    /**
     * If this property is set to "true", the ZK configuration will be updated with the defaults found in the classpath
     * (if the version number is newer than what is currently in ZK).  Set "zk.config.update.allowed" to "false" if you
     * don't want this to happen.
     */
    public static final String ZK_CONFIG_UPDATE_ALLOWED_KEY = "zk.config.update.allowed";

    /**
     * Used for both writing and reading znode data, so values round-trip as UTF-8 text.
     */
    protected final Charset charset = Charset.forName("UTF-8");
    protected final CuratorComponent curatorComponent;
    protected final ObjectMapperJaxRsProvider mapper;
    int zkConfigurationIndex;

    /**
     * Every started ZooKeeper source is appended here and also registered with CloseableRegistry.
     */
    List<ZooKeeperConfigurationSource> runningSources = new ArrayList<>(2);

    @Inject
    public ZooKeeperConfigurationComponent(CuratorComponent curatorComponent,
                                           ObjectMapperJaxRsProvider mapper) {
        this.curatorComponent = curatorComponent;
        this.mapper = mapper;
    }

    @WhenReady
    public void init(CuratorComponent curator) throws Exception {
        // Reuse the default config that might have already been created and figure out where to insert our ZK config
        // into it
        ConcurrentCompositeConfiguration defaultConfig = (ConcurrentCompositeConfiguration) ConfigurationManager.getConfigInstance();
        this.zkConfigurationIndex = findIndexForZKConfig(defaultConfig);

        // A failure here is only logged. Startup continues, and any ZK layer inserted before the
        // failure stays in the composite configuration.
        try {
            buildCompositeConfiguration(curator.get(), defaultConfig, zkConfigurationIndex);
        } catch (Exception e) {
            log.error("!! Error while reading configuration from Zookeeper: ", e);
        }

    }

    @Override
    @PreDestroy
    public void close() {

    }

    public ConcurrentCompositeConfiguration buildCompositeConfiguration(CuratorFramework curatorFramework, ConcurrentCompositeConfiguration defaultConfig, int index) throws Exception {
        // First load the default config properties from ZK (and upgrade them from the classpath if allowed)
        String defconfigRoot = getZKDefaultConfigurationPath();
        DynamicWatchedConfiguration zookeeperDefaultConfig = startZkConfigurationSource(curatorFramework, defconfigRoot);
        // The defaults go in at the index first. The override config is later inserted at the same
        // index, which pushes the defaults one place down so overrides take precedence.
        defaultConfig.addConfigurationAtIndex(zookeeperDefaultConfig, getZkDefaultConfigName(), index);

        // Read after the ZK defaults are in the chain, so the flag can be set there as well as
        // locally. When the flag is absent it counts as true.
        boolean zkUpgradeAllowed = defaultConfig.getBoolean(ZK_CONFIG_UPDATE_ALLOWED_KEY, true);
        if (zkUpgradeAllowed) {
            // May be null when no classpath defaults are registered; shouldUpgradeZK then returns
            // false.
            Configuration localDefaults = defaultConfig.getConfiguration("classpath:defaults");
            if (shouldUpgradeZK(zookeeperDefaultConfig, localDefaults)) {
                log.info("Local version is " + ((localDefaults == null) ? "undefined" :
                        localDefaults.getString("app.version", "undefined")) +
                        ", configuration in ZK is from version " +
                        ((zookeeperDefaultConfig == null) ? "undefined" : zookeeperDefaultConfig.getString("app.version", "undefined")) + ". Upgrading configuration in ZK");
                // Writes every local key under the default root. Keys present in ZK but absent
                // locally are left as they are.
                updateZK(localDefaults);
            }
        } else {
            log.debug("ZK update bypassed because the '" + ZK_CONFIG_UPDATE_ALLOWED_KEY + "' property is set to false");
        }

        // Then load the override properties from ZK
        String configRoot = getZKConfigurationPath();
        DynamicWatchedConfiguration zookeeperOverrideConfig = startZkConfigurationSource(curatorFramework, configRoot);
        // setContainerConfiguration also makes the override layer the one the composite writes
        // runtime property changes into.
        defaultConfig.setContainerConfiguration(zookeeperOverrideConfig, getZkConfigName(), index);
        return defaultConfig;
    }

    /**
     * A null configuration is a no-op.
     */
    protected void updateZK(@Nullable Configuration localDefaults) {
        if (localDefaults != null) {
            Iterator<String> keys = localDefaults.getKeys();
            String path = getZKDefaultConfigurationPath();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = localDefaults.getProperty(key);
                setProperty(path, key, value);
            }
        }
    }

    /**
     * Use the value of the 'app.version' property to determine whether we should overwrite the defaults in ZooKeeper
     * with what is locally in the classpath.  Use a {@link ComparableVersion} to perform the comparison.
     */
    protected boolean shouldUpgradeZK(Configuration remoteConfig, Configuration localConfig) {
        if (localConfig == null) {
            return false;            // nothing to do
        }

        String localVersion;
        try {
            // An IllegalStateException while reading the version is treated like a missing
            // version, so no upgrade happens.
            localVersion = localConfig.getString("app.version", null);
        } catch (IllegalStateException e) {
            log.warn("Caught an exception reading property 'app.version':" + e.toString());
            localVersion = null;
        }
        String remoteVersion = (remoteConfig == null) ? null : remoteConfig.getString("app.version", null);

        if (localVersion == null) {
            log.warn("Could not find property 'app.version' in the local configuration files.");
            return false;
        } else if (remoteVersion == null) {
            // With no version in ZK, the upgrade happens only if the local version is fully
            // resolved; for example, "${project.version}" is rejected.
            return isValid(localVersion);   // No existing version in ZK.
        } else {
            ComparableVersion remote;

            try {
                remote = new ComparableVersion(remoteVersion);
            } catch (Exception t) {
                log.error("Value for the 'app.version' property in ZK is not a valid version: " + remoteVersion, t);
                return false;
            }

            ComparableVersion local;
            try {
                local = new ComparableVersion(localVersion);
            } catch (Exception t) {
                log.error("Value for the 'app.version' property in the local configuration is not a valid version: " + localVersion, t);
                return false;
            }

            // we should upgrade the ZK configuration if the local version is newer
            int comparison = remote.compareTo(local);
            log.info("Remote version = " + remote + ", local version = " + local + ", comparison = " + comparison);
            return comparison < 0;
        }
    }

    /**
     * Any '{' or '$' anywhere in the string makes the version invalid, not only a complete
     * placeholder.
     */
    private boolean isValid(String localVersion) {
        // What is in the classpath should not contain unresolved ${p} or {} placeholders
        return (!localVersion.contains("{") && !localVersion.contains("$"));
    }

    private String getZkConfigName() {
        return "zk://" + (((curatorComponent.get().getNamespace() != null) ? curatorComponent.get().getNamespace() : "") + getZKConfigurationPath());
    }

    protected String getZkDefaultConfigName() {
        return "zk://" + (((curatorComponent.get().getNamespace() != null) ? curatorComponent.get().getNamespace() : "") + getZKDefaultConfigurationPath());
    }


    protected String getZKConfigurationPath() {
        // Read on every call, so changing zk.config.root at runtime moves later reads and writes
        // to the new root.
        return DynamicPropertyFactory.getInstance().getStringProperty(ZK_CONFIG_ROOT_PATH, "/conf").get();
    }

    protected String getZKDefaultConfigurationPath() {
        return DynamicPropertyFactory.getInstance().getStringProperty(ZK_DEFAULT_CONFIG_ROOT_PATH, "/conf-default").get();
    }

    /**
     * Set up a ZooKeeper configuration source on the given configuration root.
     *
     * @return DynamicWatchedConfiguration for the source.
     */
    protected DynamicWatchedConfiguration startZkConfigurationSource(CuratorFramework client, String configRoot) throws Exception {
        String zkConfigEnsemble = client.getZookeeperClient().getCurrentConnectionString();
        // A source is created only on a started client; otherwise the call fails with the
        // connection string in the message.
        if (CuratorFrameworkState.STARTED.equals(client.getState())) {
            ZooKeeperConfigurationSource zookeeperConfigSource = new ZooKeeperConfigurationSource(client, configRoot);
            CloseableRegistry.register(zookeeperConfigSource);
            zookeeperConfigSource.start();
            runningSources.add(zookeeperConfigSource);
            return new DynamicWatchedConfiguration(zookeeperConfigSource);
        }
        throw new RuntimeException("ZooKeeper located at " + zkConfigEnsemble + " is not started.");
    }

    /**
     * Scan the list of 'data sources' for the system to determine where we should stick our ZooKeeper
     * configuration source, using the "zk.placeholder" configuration if present.
     */
    private static int findIndexForZKConfig(ConcurrentCompositeConfiguration config) {
        Configuration c = config.getConfiguration("zk.placeholder");
        int i = config.getIndexOfConfiguration((AbstractConfiguration) c);
        if (i == -1) return 3;    // no placeholder found; fall back to a fixed index
        return i;
    }

    public void deleteProperty(String key) {
        deleteProperty(getZKConfigurationPath(), key);
    }

    public void deleteProperty(String zkRoot, String key) {
        // The key becomes the znode name under the root; for example, key "a.b" under "/conf" is
        // "/conf/a.b".
        String path = zkRoot + "/" + key;

        try {
            // ZooKeeper refuses to delete a node that has children; that error is logged, not
            // thrown.
            curatorComponent.get().delete().forPath(path);
        } catch (KeeperException.NoNodeException exc) {
            // node does not exist; nothing to delete
        } catch (Exception e) {
            log.error("error while deleting key '" + key + "' from ZooKeeper: ", e);
        }
    }

    public void setProperty(String key, Object value) {
        setProperty(getZKConfigurationPath(), key, value);
    }

    public void setProperty(String zkRoot, String key, Object value) {
        // A null key or value fails here, before anything is written.
        validateInputs(key, value);
        byte[] data;
        StringWriter writer = new StringWriter();
        PropertiesConfiguration.PropertiesWriter propertiesWriter = new PropertiesConfiguration.
                PropertiesWriter(writer, AbstractConfiguration.getDefaultListDelimiter());

        // separate key and value with a NUL character so the value can be cut out afterwards
        String sep = ((char) 0) + "";
        propertiesWriter.setGlobalSeparator(sep);
        try {
            // Passing true writes a list value on one line, joined with the default list
            // delimiter. For key "a" and value "x" the writer produces "a", NUL, "x" and a line
            // separator, and parseValue returns "x".
            propertiesWriter.writeProperty(key, value, true);
            String sanitizedValue = parseValue(writer.toString(), sep);

            // A missing separator yields null. The exception thrown here is caught below and
            // rethrown as a SerializationException that wraps it.
            if (sanitizedValue == null) {
                log.error("Unable to convert " + key + " = " + value + " into a ZK-friendly value");
                throw new SerializationException("Could not serialize property '" + key + "' = '" + value + "'");
            }

            data = sanitizedValue.getBytes(charset);
        } catch (Exception e) {
            log.error("Could not serialize item '" + value + "'", e);
            throw new SerializationException("Could not serialize value for key '" + key + "'", e);
        }

        String path = zkRoot + "/" + key;

        try {
            log.info("ZK: Writing " + path + " -> " + (new String(data, charset)));
            // Creates the node and any missing parents; an existing node is overwritten via
            // setData instead. ZooKeeper errors are logged but never reach the caller.
            curatorComponent.get().create().creatingParentsIfNeeded().forPath(path, data);
        } catch (KeeperException.NodeExistsException exc) {
            try {
                curatorComponent.get().setData().forPath(path, data);
            } catch (Exception e) {
                log.error("error while setting a new value for key '" + key + "' in ZooKeeper: ", e);
            }
        } catch (Exception e) {
            log.error("error while creating property with key '" + key + "' in ZooKeeper: ", e);
        }
    }


    private String parseValue(String property, String separator) {
        if (!property.contains(separator))
            return null;
        // get the offset of the value contained in the property string
        return property.substring(property.indexOf(separator) + 1).trim();
    }

    private void validateInputs(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("Key must not be null");
        }
        if (value == null) {
            throw new NullPointerException("Value must not be null");
        }
    }


    /**
     * Reads only from the override root, never from the default root.
     */
    public String getProperty(String key) {
        String path = getZKConfigurationPath() + "/" + key;
        byte[] bytes;
        try {
            bytes = curatorComponent.get().getData().forPath(path);
        } catch (KeeperException.NoNodeException exc) {
            return null;
        } catch (Exception e) {
            log.error("Could not read bytes from ZooKeeper", e);
            bytes = null;
        }

        // An empty node reads as null, the same as a missing one.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        try {
            return new String(bytes, charset);
        } catch (Exception e) {
            log.error("Could not convert " + key + " into a String", e);
            throw new SerializationException("Error deserializing the value of key '" + key + "' into a String", e);
        }
    }

    /**
     * Returns 0 if init has not run.
     */
    public int getZkConfigurationIndex() {
        return zkConfigurationIndex;
    }
}
