/*
 * Process-wide registry of Closeable resources that closeAll closes together. register and
 * closeAll share one lock, and closeAll sets the closing flag first. Any register call made after
 * closeAll has started therefore throws IllegalStateException instead of adding a resource to a
 * list that has already been walked.
 */
package com.ixsadex.apollojj.common;

import com.google.common.io.Closeables;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseableRegistry {
    private static final Logger log = LoggerFactory.getLogger(CloseableRegistry.class);
    public static final List<Closeable> closeables = new ArrayList<>();
    static public volatile boolean closing = false;
    static public final Lock registerLock = new ReentrantLock();

    public static void register(Closeable c) {
        registerLock.lock();
        try {
            if (closing) {
                throw new IllegalStateException("Shutting down; cannot register a new closeable object. See earlier errors for details.");
            }
            log.info("Registering a new closeable: " + c.toString());
            closeables.add(c);
        } finally {
            registerLock.unlock();
        }
    }

    public static void closeAll() {
        registerLock.lock();
        try {
            closing = true;
            // Resources close in registration order; a failure on one is logged and the loop moves
            // on to the next.
            for (final Closeable closeable : closeables) {
                try {
                    log.info("Closing " + closeable);
                    try {
                        // Passing true tells Guava to log and swallow an IOException; the catch
                        // below handles any other exception.
                        Closeables.close(closeable, true);
                    } catch (Exception e) {
                        log.error("Error closing " + closeable.toString() + "; resources may not be cleaned up", e);
                    }
                } catch (Exception e) {
                    log.warn("Error closing " + closeable + ": ", e);
                }
            }
            log.info("Finished closing");
        } finally {
            registerLock.unlock();
        }
    }
}
