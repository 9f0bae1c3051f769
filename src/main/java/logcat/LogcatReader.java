package logcat;

import android.os.ConditionVariable;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import binding.LogListener;

/**
 * Follows the device log through a logcat process that a LogcatTask runs; every line goes to the
 * listeners, which are added and removed under lock.
 */
public final class LogcatReader implements Closeable {

    /** logcat's brief format: "P/Tag(  pid): message". */
    public static final String[] DEFAULT_OPTIONS = {"-v", "brief"};

    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Guarded by lock. LogcatTask iterates it under the lock, so changing it without the lock
     * risks ConcurrentModificationException.
     */
    public final List<LogListener> listeners = new ArrayList<>();

    /** The task waits on this before it starts logcat. */
    public final ConditionVariable startCondition = new ConditionVariable();

    /** Size in chars of the buffer the task reads logcat's output through. */
    public final int lineBufferCapacity;

    /** How long, in ms, the task sleeps while no line is ready. */
    public long pollInterval;

    public String[] options = DEFAULT_OPTIONS;

    public volatile Process process;

    public volatile Thread thread;

    /**
     * Read and written together with process under this object's monitor, so logcat is never
     * started after close.
     */
    volatile boolean closed;

    public LogcatReader(final int lineBufferCapacity) {
        this.lineBufferCapacity = lineBufferCapacity;
    }

    /** Ends the task and its logcat process. */
    @Override
    public void close() {
        final Process p;
        synchronized (this) {
            closed = true;
            p = process;
        }
        // Opens the start gate, so a task still waiting wakes, sees closed and returns.
        startCondition.open();
        if (p != null) {
            p.destroy();
        }
        final Thread t = thread;
        if (t != null) {
            // The interrupt wakes the task from its poll sleep.
            t.interrupt();
        }
    }
}
