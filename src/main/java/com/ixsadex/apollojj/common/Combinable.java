/*
 * Merges a value with another of the same type, or folds a Throwable into one.
 */
package com.ixsadex.apollojj.common;

public interface Combinable<T> {
    T combine(T other);

    T combineError(Throwable t);
}
