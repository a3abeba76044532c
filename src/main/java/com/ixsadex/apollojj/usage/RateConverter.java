/*
 * Turns cumulative counter samples into per-call deltas, keyed by metric name, holding the last
 * sample of each name in an unsynchronized map.
 */
package com.ixsadex.apollojj.usage;

import com.ixsadex.apollojj.common.models.MetricValue;

import java.util.HashMap;
import java.util.Map;

public class RateConverter {

    private final Map<String, Long> lastSamples = new HashMap<>();

    public Long convertToRate(MetricValue metric) {
        Long num = ((Number)metric.getValue()).longValue();
        Long res;
        if (lastSamples.containsKey(metric.getName())) {
            Long lastVal = lastSamples.get(metric.getName());
            // Example: samples 100 then 130 give 100 then 30; a later drop to 20 gives 20,
            // counting from zero again.
            if (num >= lastVal) {
                res = num - lastVal;
            }
            else {
                res = num; // probably a server restart and a counter reset
            }
        } else {
            res = num;
        }
        lastSamples.put(metric.getName(), num);
        return res;
    }
}
