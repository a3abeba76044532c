package com.ixsadex.apollojj.startup;

import java.util.List;

/**
 * A ReadyCallback represents a call back that is generated as a result of a class
 * method being marked @WhenReady, which is then registered with the {@link DependencyManager}.
 * The DependencyManager is then responsible for address the the rule that the ReadyCallback
 * needs to be executed after all of it's dependencies are ready, and before the class is
 * considered ready itself.
 */
public interface ReadyCallback {
    /**
     * @param values The in order values of the dependencies for this ReadyCallback
     */
    void onReady(List<Object> values);
}
