package font.cache;

import android.graphics.Typeface;

import callbacks.FontLoadCallback;
import fontcompat.TypefaceHelper;
import fontres.FontResources;

/**
 * Runnable used to post a success result to a {@link FontLoadCallback}
 */
public final class TypefaceCallbackTask implements Runnable {
    public final FontLoadCallback callback;
    public final Typeface typeface;

    public TypefaceCallbackTask(final FontLoadCallback callback, final Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        // callback must be a TypefaceHelper.CallbackAdapter or this cast throws. A null
        // fontCallback drops the typeface silently.
        FontResources.FontCallback fontCallback = ((TypefaceHelper.CallbackAdapter) callback).fontCallback;
        if (fontCallback != null) {
            fontCallback.onTypefaceLoaded(typeface);
        }
    }
}
