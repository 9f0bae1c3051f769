/*
 * Reads the device log on its own thread. It waits for the reader's start signal, starts logcat
 * under the reader's monitor, and polls its output until the reader closes or logcat ends. Each
 * parsed line goes to the listeners under the reader's lock.
 */
package logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import binding.LogListener;
import support.Utils;

/**
 * Runs logcat (found on the PATH) with the reader's options and hands each brief-format line, as tag
 * and message, to the reader's listeners until the reader is closed.
 */
public final class LogcatTask implements Runnable {

    private final LogcatReader reader;

    public LogcatTask(final LogcatReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        // close also opens this condition, so a task that is still waiting wakes up and then sees
        // closed.
        reader.startCondition.block();
        final List<String> command = new ArrayList<>();
        command.add("logcat");
        command.addAll(Arrays.asList(reader.options));
        Process process = null;
        try {
            // close sets closed and reads process under this same monitor. So either the task sees
            // closed and starts nothing, or close sees the process and destroys it.
            synchronized (reader) {
                if (reader.closed) {
                    return;
                }
                // Merged stderr lines are read too, but any that lack the brief format fail to
                // parse and are dropped.
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                reader.process = process;
            }
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()), reader.lineBufferCapacity);
            while (!reader.closed) {
                if (!in.ready()) {
                    // ready is checked again after isAlive, so output written just before exit is
                    // still read.
                    if (!process.isAlive() && !in.ready()) {
                        break;
                    }
                    Thread.sleep(reader.pollInterval);
                    continue;
                }
                final String line = in.readLine();
                if (line == null) {
                    break;
                }
                final String[] parsed = parse(line);
                if (parsed != null) {
                    dispatch(parsed[0], parsed[1]);
                }
            }
        } catch (final IOException | InterruptedException e) {
            // Exceptions that arrive after close has run are expected and are not logged.
            if (!reader.closed) {
                Utils.log(Utils.DEFAULT, Log.ERROR, "logcat stopped: " + e);
            }
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Splits "P/Tag(  pid): message" into {tag, message}; null for other lines. */
    static String[] parse(final String line) {
        // For example, "I/ActivityManager(  123): Start" gives tag "ActivityManager" and message
        // "Start". The slash must be at index 1, right after the one-letter priority.
        final int end = line.indexOf("): ");
        final int slash = line.indexOf('/');
        if (end < 0 || slash != 1) {
            return null;
        }
        // lastIndexOf finds the parenthesis nearest the pid, even when the tag itself contains
        // "(".
        final int open = line.lastIndexOf('(', end);
        if (open <= slash) {
            return null;
        }
        return new String[] {line.substring(slash + 1, open).trim(), line.substring(end + 3)};
    }

    private void dispatch(final String tag, final String message) {
        // Listeners run on this thread while the lock is held, so the list cannot change mid-loop;
        // a slow listener delays others from adding or removing listeners.
        reader.lock.lock();
        try {
            for (final LogListener listener : reader.listeners) {
                listener.onLine(tag, message);
            }
        } finally {
            reader.lock.unlock();
        }
    }
}
