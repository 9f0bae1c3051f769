package font.cache;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the font loader's worker threads: named, running at background priority.
 */
public final class FontThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(() -> {
            // Set inside the new thread, since setThreadPriority applies to the calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "font-loader");
    }
}
