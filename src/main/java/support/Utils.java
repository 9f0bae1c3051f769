package support;

import android.util.Log;

public final class Utils {

    /** The log tag used when a caller names none. */
    public static final String DEFAULT = "LM";

    private Utils() {
    }

    /**
     * Starts a thread with this name running the runnable. defaults is the default-argument mask of
     * the Kotlin thread(...) call this stands for: every argument but the name keeps its default.
     */
    public static Thread thread(final String name, final Runnable runnable, final int defaults) {
        // The thread has already started when the caller gets it back.
        final Thread thread = new Thread(runnable, name);
        thread.start();
        return thread;
    }

    public static void log(final Object tag, final int priority, final String message) {
        // The tag goes through String.valueOf, so a null tag is logged as "null".
        Log.println(priority, String.valueOf(tag), message);
    }
}
