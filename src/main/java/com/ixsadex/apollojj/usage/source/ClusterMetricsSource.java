/*
 * Marker subtype of MetricsSource with no methods; the three auto-bound sources register under it.
 */
package com.ixsadex.apollojj.usage.source;

public interface ClusterMetricsSource extends MetricsSource {
}
