/*
 * Reports a successful font load to the adapter's ResourcesCompat.FontCallback, passing the
 * typeface from FontProvider's cache or from a fresh fetch.
 */
package font.cache;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import fontcompat.TypefaceHelper;

/**
 * Runnable used to post a success result to a {@link FontRequestCallback}
 */
public final class TypefaceCallbackTask implements Runnable {
    public final FontRequestCallback callback;
    public final Typeface typeface;

    public TypefaceCallbackTask(final FontRequestCallback callback, final Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        ResourcesCompat.FontCallback fontCallback = ((TypefaceHelper.CallbackAdapter) callback).fontCallback;
        // An adapter with no FontCallback drops the typeface silently.
        if (fontCallback != null) {
            fontCallback.onFontRetrieved(typeface);
        }
    }
}
