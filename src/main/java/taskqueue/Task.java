package taskqueue;

import b9.f_2;
import taskqueue.d_2;

public abstract class Task {
    private final String name;
    private final boolean daemon;
    private d_2 queue;

    /**
     * Stays -1 until setNanoTime is called.
     */
    private long nanoTime = -1L;

    /**
     * Creates a new task.
     * @param name the name of the task
     * @param daemon the value returned by {@link #isDaemon()}
     */
    public Task(String name, boolean daemon) {
        f_2.e(name, "name");
        this.name = name;
        this.daemon = daemon;
    }

    /** Creates a task whose daemon flag is true when bit 2 of {@code mask} is set. */
    public Task(String name, boolean daemon, int mask, b9.d_2 marker) {
        // Bit value 2 in mask forces daemon to true; otherwise the daemon argument is used. For
        // example, mask 3 gives true and mask 1 gives daemon. marker is ignored.
        this(name, (mask & 2) != 0 ? true : daemon);
    }

    /** Executes the task's functionality. */
    public abstract long runOnce();

    public final boolean isDaemon() {
        return this.daemon;
    }

    public final String getName() {
        return this.name;
    }

    public final long getNanoTime() {
        return this.nanoTime;
    }

    public final void setNanoTime(long nanoTime) {
        this.nanoTime = nanoTime;
    }

    public final d_2 getQueue() {
        return this.queue;
    }

    /**
     * Assigning the same queue again does nothing. Assigning a different queue after one is set
     * throws, so a task belongs to one queue for life.
     */
    public final void setQueue(d_2 queue) {
        f_2.e(queue, "queue");
        if (this.queue == queue) {
            return;
        } else
            if (!(this.queue == null)) {
            throw new IllegalStateException("task is in multiple queues".toString());
        } else {
            this.queue = queue;
            return;
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
