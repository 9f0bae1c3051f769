/*
 * Reports a failed font load to the adapter's ResourcesCompat.FontCallback. The code comes from
 * FontProvider: -1 when the provider package is not found, -2 for fetch status 1, -3 for other
 * failures, or a positive code from a font.
 */
package font.cache;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import fontcompat.TypefaceHelper;

/**
 * Runnable used to post a failure result to a {@link FontRequestCallback}
 */
public final class IntCallbackTask implements Runnable {
    public final FontRequestCallback callback;
    public final int resultCode;

    public IntCallbackTask(final FontRequestCallback callback, final int resultCode) {
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        ResourcesCompat.FontCallback fontCallback = ((TypefaceHelper.CallbackAdapter) callback).fontCallback;
        // An adapter with no FontCallback drops the result silently.
        if (fontCallback != null) {
            fontCallback.onFontRetrievalFailed(resultCode);
        }
    }
}
