package com.ixsadex.apollojj.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The system information of one Solr node: /admin/info/system.
 */
public class InfoAPI {
    private final Client client;
    private final MetricRegistry metrics;
    private final String baseUrl;

    public InfoAPI(Client client, MetricRegistry metrics, String baseUrl) {
        this.client = client;
        this.metrics = metrics;
        this.baseUrl = SolrHttp.trimBaseUrl(baseUrl);
    }

    /** The node's base URL, e.g. http://127.0.0.1:8983/solr. */
    public String getBaseUri() {
        return baseUrl;
    }

    /** GET /admin/info/system; baseUrl of the result is this node's base URL. */
    public SystemInfo getSystemInfo() throws SolrAPIException, IOException {
        SystemInfo info = SolrHttp.convert(
                SolrHttp.get(client, metrics, SolrHttp.url(baseUrl, "admin/info/system"), null), SystemInfo.class);
        info.baseUrl = baseUrl;
        return info;
    }

    /**
     * Solr's system information, with Solr's own names for its sections ("lucene", "jvm",
     * "system") so that it reads back from its JSON form too.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemInfo {
        /** The base URL of the node it comes from (not part of Solr's answer). */
        public String baseUrl;
        @JsonProperty("lucene")
        public VersionInfo version;
        @JsonProperty("jvm")
        public JvmInfo jvminfo;
        @JsonProperty("system")
        public HostInfo hostInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionInfo {
        @JsonProperty("solr-spec-version")
        public String solrSpecVersion;
        @JsonProperty("solr-impl-version")
        public String solrImplVersion;
        @JsonProperty("lucene-spec-version")
        public String luceneSpecVersion;
        @JsonProperty("lucene-impl-version")
        public String luceneImplVersion;

        /**
         * Whether the Solr spec version (the Lucene one when Solr's is missing) is at least
         * major.minor.trivial; false when neither can be read. "4.10.4" is at least 4.2.0.
         */
        public boolean isSolrVersionAtLeast(int major, int minor, int trivial) {
            int[] v = parse(solrSpecVersion != null ? solrSpecVersion : luceneSpecVersion);
            if (v == null) return false;
            int[] min = {major, minor, trivial};
            for (int i = 0; i < 3; i++) {
                if (v[i] != min[i]) return v[i] > min[i];
            }
            return true;
        }

        /** The first three numbers of a version such as "4.10.4" or "4.10.4-SNAPSHOT"; missing ones are 0. */
        private static int[] parse(String version) {
            if (version == null) return null;
            String[] parts = version.trim().split("[.\\-\\s]");
            int[] v = new int[3];
            for (int i = 0; i < 3 && i < parts.length; i++) {
                if (!parts[i].matches("\\d+")) {
                    if (i == 0) return null;
                    break;
                }
                v[i] = Integer.parseInt(parts[i]);
            }
            return v;
        }
    }

    /**
     * The "system" section: the operating system as the node's JVM sees it. A JVM that does not
     * expose a value (Solr 4.10 on Java 9+ leaves several out) gives null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostInfo {
        public Long committedVirtualMemorySize;
        public Long freePhysicalMemorySize;
        public Long freeSwapSpaceSize;
        public Long totalPhysicalMemorySize;
        public Long totalSwapSpaceSize;
        public Long maxFileDescriptorCount;
        public Long openFileDescriptorCount;
        public Long processCpuTime;
        public Double systemLoadAverage;
    }

    /** The "jvm" section. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JvmInfo {
        @JsonProperty("memory")
        public MemoryInfo memoryInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MemoryInfo {
        public RawMemory raw;
    }

    /** The JVM's heap in bytes; usedPct is a percentage (7.6 for 7.6 %). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RawMemory {
        public Long free;
        public Long total;
        public Long max;
        public Long used;
        @JsonProperty("used%")
        public Double usedPct;
    }
}
