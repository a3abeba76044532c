/*
 * ZooKeeper paths for features, where {feature} is a placeholder for one feature's name.
 */
package com.ixsadex.apollojj.common;

public class FeatureConstants {

    public static final String ZK_FEATURES_PATH = "/features";
    public static final String ZK_FEATURE_PATH = "/features/{feature}";
    public static final String SIGNALS = "signals";
}
