package com.ixsadex.apollojj.pipeline;

/**
 * A tag interface for stages that have side effects.
 */
public interface WithSideEffects {
}
