/*
 * Marker subtype of MetricsSource that declares no methods of its own.
 */
package com.ixsadex.apollojj.usage.source;

public interface LocalMetricsSource extends MetricsSource {
}
