/*
 * Reports the counters held in the shared usage registry as metric values, leaving out every other
 * metric type. The registry comes from the UsageMetricRegistry singleton, so counters that other
 * code registers there show up on the next call to getMetrics. A counter is reported as a rate
 * when its name ends with the rate suffix, and as a gauge otherwise.
 */
package com.ixsadex.apollojj.usage.source.codahale;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollojj.common.models.MetricValue;
import com.ixsadex.apollojj.usage.source.LocalMetricsSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Singleton
@AutoBindSingleton(baseClass=LocalMetricsSource.class, multiple=true)
public class CodahaleMetricsRegistrySource implements LocalMetricsSource {

    private final MetricRegistry metricRegistry;

    @Inject
    public CodahaleMetricsRegistrySource(UsageMetricRegistry usageMetricRegistry) {
        this.metricRegistry = usageMetricRegistry.getMetricRegistry();
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> res = new ArrayList<>();
        Map<String, Metric> metrics = metricRegistry.getMetrics();
        Set<Map.Entry<String, Metric>> entries = metrics.entrySet();
        for (Map.Entry<String, Metric> entry : entries) {
            String name = entry.getKey();
            Metric metric = entry.getValue();
            if (metric instanceof Counter) {
                // A Counter is Counting, so this cast holds for every metric that passes the check
                // above.
                long count = ((Counting) metric).getCount();
                MetricValue metricValue;
                // This is a bare suffix test with no separator, so "requests.rate" and "separate"
                // both become rates, while "active" becomes a gauge.
                if (name.endsWith(UsageMetricRegistry.METRIC_RATE_SUFFIX)) {
                    metricValue = MetricValue.rate(name, count);
                } else {
                    metricValue = MetricValue.gauge(name, count);
                }
                res.add(metricValue);
            }
        }
        return res;
    }

}
