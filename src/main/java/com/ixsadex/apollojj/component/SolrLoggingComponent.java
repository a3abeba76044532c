/*
 * Sends application log events at or above a configurable level into a Solr collection named
 * "logs". At startup, init registers listeners for the enabled and level properties and then
 * applies the current settings, and each later change runs apply again. Under a ZooKeeper mutex,
 * apply drops any appender named "apollo" from the root log4j logger. When logging is enabled and
 * a default search cluster exists, it then creates the log collection if needed and attaches a
 * fresh SolrAppender. That appender turns each event into a SolrInputDocument through
 * LogEventConverter and passes it to a buffering Solr server, using a thread context flag to skip
 * events logged during its own append.
 */
package com.ixsadex.apollojj.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.error.RESTError;
import com.ixsadex.apollojj.common.models.Collection;
import com.ixsadex.apollojj.common.models.SearchCluster;
import com.ixsadex.apollojj.solr.client.SolrCloudClient;
import com.ixsadex.apollojj.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrLoggingComponent {

    private static final Logger LOG = LoggerFactory.getLogger(SolrLoggingComponent.class);
    /**
     * apply finds and removes the previous appender by this name before adding a new one, so
     * enabling repeatedly replaces the appender instead of stacking copies.
     */
    private static final String APPENDER_NAME = "apollo";
    public static final String COLLECTION_NAME = "logs";
    /**
     * Every instance builds the same znode path, so apply calls in all processes sharing the
     * ZooKeeper ensemble contend for one mutex.
     */
    private static final String LOCK_ZNODE = "/locks/"+ SolrLoggingComponent.class.getSimpleName();

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent configurationComponent;
    private final CollectionManager collectionManager;
    private final SearchClusterStore searchClusterStore;
    private final CuratorComponent curatorComponent;

    @Inject
    public SolrLoggingComponent(SearchClusterComponent searchClusterComponent,
                                CollectionComponent collectionComponent,
                                CollectionManager collectionManager,
                                ConfigurationComponent configurationComponent,
                                CuratorComponent curatorComponent,
                                SearchClusterStore searchClusterStore)
    {
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.configurationComponent = configurationComponent;
        this.collectionManager = collectionManager;
        this.searchClusterStore = searchClusterStore;
        this.curatorComponent = curatorComponent;
    }

    /**
     * The body ignores both parameters and works through the injected fields.
     */
    @WhenReady
    public void init(CollectionComponent collectionComponent,
                     SearchClusterComponent.DefaultSolrClient defaultSolrClient)
            throws Exception, RESTError
    {
        // parseBoolean turns any value other than "true" (case ignored) into false, so odd values
        // disable logging, while the level is reread from configuration.
        configurationComponent.setCallback("com.ixsadex.apollojj.log.enabled", new ConfigurationListener()
        {
            @Override
            public void configurationChanged(ConfigurationEvent event)
            {
                try {
                    logConfigurationEvent(event);
                    // A null property value makes toString throw; the catch logs it as a warning
                    // and leaves the appender state as it was.
                    apply(Boolean.parseBoolean(event.getPropertyValue().toString()), configurationComponent.logLevel());
                } catch (Exception|RESTError rest) {
                    LOG.warn("Got exception when applying configuration for sending application logs to Solr", rest);
                }
            }
        });

        configurationComponent.setCallback("com.ixsadex.apollojj.log.level", new ConfigurationListener()
        {
            @Override
            public void configurationChanged(ConfigurationEvent event)
            {
                // Here the event is logged before the try, so only apply's failures are caught and
                // warned about.
                logConfigurationEvent(event);
                try {
                    apply(configurationComponent.loggingEnabled(), event.getPropertyValue().toString());
                } catch (Exception|RESTError rest) {
                    LOG.warn("Got exception when applying configuration for sending application logs to Solr", rest);
                }
            }
        });

        // Runs once so the logging state matches configuration before any change event arrives.
        apply(configurationComponent.loggingEnabled(), configurationComponent.logLevel());

    }

    private void logConfigurationEvent(ConfigurationEvent event)
    {
        LOG.debug("ConfigurationEvent [ propertyName=" + event.getPropertyName()
                + ", propertyValue=" + event.getPropertyValue() + ", isBeforeUpdate=" + event.isBeforeUpdate()
                + ", type=" + event.getType() + ", source" + event.getSource());
    }

    public void apply(boolean enabled, String logLevel) throws Exception, RESTError
    {
        // use a distributed lock in ZK so only one call to add logging per cluster is allowed at a time
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        lock.acquire();
        try {
            LOG.info((enabled ? "Enabling" : "Disabling") + " logging application exceptions in Solr collection");

            // The cast needs log4j core as the logging implementation; with any other
            // implementation it throws ClassCastException.
            org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();

            Appender appender = coreLogger.getAppenders().get(APPENDER_NAME);
            // Removal happens whether enabling or disabling: disabling ends here, and enabling
            // swaps in a new appender so a changed level takes effect.
            if (null != appender)
                coreLogger.removeAppender(appender);

            if (enabled) {
                // Without a search cluster stored under id "default" the method returns with the
                // old appender already removed, leaving logging off; the finally still releases
                // the lock.
                ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem("default");
                if (!existingSC.isPresent()) {
                    LOG.warn("Skipping enabling logging feature because there's no SearchCluster registered in the system");
                    return;
                }

                String collectionName = COLLECTION_NAME;

                // The key clusterName is looked up in the log settings for this collection and in
                // the shared defaults, with "default" passed as the default value.
                String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default",
                        configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log." + collectionName),
                        configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log.default"));
                // The cast assumes a SolrCloud client; its live node cache supplies the default
                // shard count below.
                SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(searchClusterName);

                if (!collectionComponent.hasCollection(collectionName)) {
                    // create new collection
                    Collection logCollection = new Collection(collectionName, new Date(), searchClusterName, null);
                    logCollection.type = Collection.CollectionType.LOGS;

                    // Going through toString lets a number or a string from configuration both
                    // parse; a non-numeric value throws NumberFormatException out of apply after
                    // the lock is released.
                    logCollection.solrParams.replicationFactor = Integer.valueOf(ConfigurationComponent.<Object>getPropertyFromConfigurations("replicationFactor", 1,
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log." + searchClusterName),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log.default")).toString());

                    // The default is the live node count, so with three live Solr nodes and no
                    // setting the collection gets three shards.
                    logCollection.solrParams.numShards = Integer.valueOf(ConfigurationComponent.<Object>getPropertyFromConfigurations("numShards", solrClient.getSolrLiveNodesCache().getLiveNodes().size(),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log." + collectionName),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log." + searchClusterName),
                            configurationComponent.getConfiguration().subset("com.ixsadex.apollojj.solr.log.default")).toString());

                    try {
                        collectionManager.createCollection(logCollection, false);
                    } catch (RESTError restError) {
                        // A failed creation leaves no appender attached, because the old one was
                        // already removed.
                        LOG.warn("Skipping enabling logging feature - got exception creating Solr collection", restError);
                        return;
                    }
                }

                // The appender is started before being added so it is active for the first event
                // routed to it.
                SolrAppender newAppender = new SolrAppender(searchClusterComponent.getBufferingSolrServer(COLLECTION_NAME), APPENDER_NAME, logLevel);
                newAppender.start();
                coreLogger.addAppender(newAppender);
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Key of the thread context entry that marks a thread as already inside append.
     */
    private static final String IN_APPEND_KEY = SolrAppender.class.getName()+".inAppend";

    public class SolrAppender extends AbstractAppender
    {
        private final BufferingSolrServer bufferingSolrServer;
        private final LogEventConverter eventConverter;

        public SolrAppender(BufferingSolrServer bufferingSolrServer, String name, String logLevel)
        {
            // Level.toLevel falls back to ERROR for a null or unknown name; the filter then
            // accepts events at that level or more severe, so "warn" passes WARN and ERROR events
            // and denies INFO.
            super(name, ThresholdFilter.createFilter(Level.toLevel(logLevel, Level.ERROR), Filter.Result.ACCEPT, Filter.Result.DENY), null, false);
            this.bufferingSolrServer = bufferingSolrServer;
            this.eventConverter = new LogEventConverter();
        }

        public void append(LogEvent event)
        {
            // Can't let any exceptions from Solr escape from the append method, as they would "break" the app
            Map<String,String> mdc = event.getContextMap();
            // The flag in the event's context map means the event was logged on this thread while
            // append was running, for example by the Solr client during add; sending it would
            // recurse.
            if (mdc != null && mdc.get(IN_APPEND_KEY) != null) {
                // avoids infinite recursion
                return;
            }

            // Set on the current thread so that events logged during the add carry the flag.
            ThreadContext.put(IN_APPEND_KEY, "true");

            try {
                bufferingSolrServer.add(eventConverter.convertToDoc(event));
            } catch (Exception exc) {
                // Printing to stderr instead of logging keeps the failure from re-entering this
                // appender.
                exc.printStackTrace();
            } finally {
                // Cleared in finally even when add throws, so later events on this thread are sent
                // again.
                ThreadContext.remove(IN_APPEND_KEY);
            }
        }

        public class LogEventConverter
        {
            public SolrInputDocument convertToDoc(LogEvent event)
            {
                SolrInputDocument doc = new SolrInputDocument();
                // A random UUID per event keeps identical messages as separate documents.
                doc.addField("id", UUID.randomUUID().toString());
                doc.addField("host_s", configurationComponent.getAppHostname());
                doc.addField("port_s", configurationComponent.getAppPort());
                doc.addField("level_s", event.getLevel().name());
                doc.addField("message_t", event.getMessage().getFormattedMessage());
                doc.addField("thread_t", event.getThreadName());
                // The stored timestamp comes from the event's own milliseconds, not from when the
                // document is built.
                doc.addField("timestamp_dt", new Date(event.getTimeMillis()));

                StackTraceElement src = event.getSource();
                // Source location is null when the logging setup does not capture it, so the
                // class, file, method and line fields are then left out.
                if (null != src) {
                    doc.addField("class_t", src.getClassName());
                    doc.addField("file_t", src.getFileName());
                    doc.addField("method_t", src.getMethodName());
                    doc.addField("line_i", src.getLineNumber());
                }

                Throwable error = event.getThrown();
                if (error != null) {
                    doc.addField("stacktrace_t", ExceptionUtils.getFullStackTrace(error));
                }

                Map<String,String> mdc = event.getContextMap();
                if (null != mdc) {
                    // Each context entry becomes its own field, for instance key "user" becomes
                    // ctx_user_t.
                    for (Map.Entry<String, String> entry : mdc.entrySet())
                        doc.addField("ctx_" + entry.getKey() + "_t", entry.getValue());
                }

                return doc;
            }
        }
    }
}
