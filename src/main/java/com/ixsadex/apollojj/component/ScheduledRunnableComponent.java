/*
 * Runs Runnables and Callables later or repeatedly on a shared scheduled pool, and records each
 * future by task name. Each schedule method takes newTaskLock, cancels any task registered under
 * the same name, schedules the new one and stores its future. The registry therefore holds one
 * future per name. Finished tasks stay registered until cancelTask removes them or a new task
 * replaces them, so getTask can return a completed future.
 */
package com.ixsadex.apollojj.component;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows executing Runnables at a future time or set interval
 */
@Singleton
@AutoBindSingleton
public class ScheduledRunnableComponent {

    private static final Logger log = LoggerFactory.getLogger(ScheduledRunnableComponent.class);

    /**
     * Daemon threads do not keep the JVM alive. With four threads, at most four tasks run at the
     * same time.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("scheduled-task-pool-%d").build());
    /**
     * Makes the check, cancel, schedule and store sequence one step among the schedule methods.
     * cancelTask and getTask do not take this lock.
     */
    Lock newTaskLock = new ReentrantLock();
    ConcurrentMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * The delay is measured from the end of one run to the start of the next.
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(final String taskName, Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        newTaskLock.lock();
        try {
            replaceTaskIfExists(taskName);
            final ScheduledFuture<?> future = this.executor.scheduleWithFixedDelay(runnable, initialDelay, delay, timeUnit);
            scheduledTasks.put(taskName, future);
            return future;
        } finally {
            newTaskLock.unlock();
        }
    }

    /**
     * Rejects a null runnable before taking the lock, so an existing task with this name is not
     * cancelled for an invalid call.
     */
    public ScheduledFuture<?> scheduleOnce(final String taskName, final Runnable runnable, final long delay, final TimeUnit timeUnit) {
        if (null == runnable) {
            throw new NullPointerException("runnable cannot be null");
        }
        newTaskLock.lock();
        try {
            replaceTaskIfExists(taskName);
            final ScheduledFuture<?> future = this.executor.schedule(runnable, delay, timeUnit);
            scheduledTasks.put(taskName, future);
            return future;
        } finally {
            newTaskLock.unlock();
        }
    }

    public <T> ScheduledFuture<T> scheduleOnce(final String taskName, final Callable<T> callable, final long delay, final TimeUnit timeUnit) {
        if (null == callable) {
            throw new NullPointerException("callable cannot be null");
        }
        newTaskLock.lock();
        try {
            replaceTaskIfExists(taskName);
            final ScheduledFuture<T> future = this.executor.schedule(callable, delay, timeUnit);
            scheduledTasks.put(taskName, future);
            return future;
        } finally {
            newTaskLock.unlock();
        }
    }

    /**
     * Cancels without interrupting, so a run already in progress of the old task finishes.
     */
    private void replaceTaskIfExists(final String taskName) {
        if (scheduledTasks.containsKey(taskName)) {
            log.warn("Replacing task " + taskName + " with a new one");
            cancelTask(taskName, false);
        }
    }

    /**
     * Runs start every period after initialDelay. If a run takes longer than the period, the next
     * one starts late, and runs never overlap.
     */
    public ScheduledFuture<?> scheduleAtFixedRate(final String taskName, Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        newTaskLock.lock();
        try {
            replaceTaskIfExists(taskName);
            final ScheduledFuture<?> future = this.executor.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit);
            scheduledTasks.put(taskName, future);
            return future;
        } finally {
            newTaskLock.unlock();
        }
    }

    /**
     * "Best effort" attempt to cancel a task. If a task has already started execution, it might not be possible to cancel it.
     * @param taskName Identify the running task by its name.
     * @param mayInterruptIfRunning Whether or not interrupts are allowed
     * @return True if the task was scheduled to be run and removed from the execution queue.
     */
    public boolean cancelTask(final String taskName, boolean mayInterruptIfRunning) {
        // The two-argument remove deletes the entry only if it still maps to this future, so a
        // task registered meanwhile under the same name is kept. cancel returns false if the
        // future had already completed or been cancelled.
        final ScheduledFuture<?> future = scheduledTasks.get(taskName);
        if (future != null) {
            scheduledTasks.remove(taskName, future);
            return future.cancel(mayInterruptIfRunning);
        }
        return false;
    }

    /**
     * Returns an absent Optional when no task is registered under the name.
     */
    public Optional<ScheduledFuture> getTask(final String taskName) {
        final ScheduledFuture future = scheduledTasks.get(taskName);
        return Optional.fromNullable(future);
    }
}
