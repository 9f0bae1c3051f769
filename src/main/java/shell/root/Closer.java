package shell.root;

import java.io.Closeable;

/**
 * Closes a resource and drops what closing throws.
 */
public final class Closer {

    private Closer() { }

    /** True when it closed without error; false for null or when closing threw. */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable == null)
            return false;
        // Catches any Exception, not only IOException, so a runtime failure in close also gives
        // false.
        try {
            closeable.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
