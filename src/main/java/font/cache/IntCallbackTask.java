package font.cache;

import callbacks.FontLoadCallback;
import fontcompat.TypefaceHelper;
import fontres.FontResources;

/**
 * Runnable used to post a failure result to a {@link FontLoadCallback}
 */
public final class IntCallbackTask implements Runnable {
    public final FontLoadCallback callback;
    public final int resultCode;

    public IntCallbackTask(final FontLoadCallback callback, final int resultCode) {
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        // callback must be a TypefaceHelper.CallbackAdapter or this cast throws. A null
        // fontCallback drops the failure code.
        FontResources.FontCallback fontCallback = ((TypefaceHelper.CallbackAdapter) callback).fontCallback;
        if (fontCallback != null) {
            fontCallback.onLoadFailed(resultCode);
        }
    }
}
