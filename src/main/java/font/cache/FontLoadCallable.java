/*
 * Wraps the arguments of FontProvider.fetchTypeface so that a font load can run later, for example
 * inside a CallbackTask. The result is a FontResult that is either a typeface from the cache or a
 * fresh fetch with status 0, or a failure code.
 */
package font.cache;

import android.content.Context;

import androidx.core.provider.FontRequest;

import java.util.concurrent.Callable;

/**
 * {@link Callable} implementation used to load and return a {@link FontProvider.FontResult}
 */
public final class FontLoadCallable implements Callable {
    /**
     * The cache key for the LRU typeface cache in FontProvider, which stores a successful load
     * under it.
     */
    public final String cacheKey;
    public final Context context;
    public final FontRequest request;
    public final int style;

    public FontLoadCallable(final String cacheKey,
                            final Context context,
                            final FontRequest request,
                            final int style) {
        this.cacheKey = cacheKey;
        this.context = context;
        this.request = request;
        this.style = style;
    }

    @Override
    public final Object call() {
        return FontProvider.fetchTypeface(cacheKey, context, request, style);
    }
}
