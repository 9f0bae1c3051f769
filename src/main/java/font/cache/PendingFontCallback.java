package font.cache;

import java.util.ArrayList;

import androidx.core.util.Consumer;

/**
 * Hands a loaded {@link FontProvider.FontResult} to all callbacks which were
 * registered for the same key while the font was loading.
 */
public final class PendingFontCallback implements Consumer<FontProvider.FontResult> {
    public final String cacheKey;

    public PendingFontCallback(final String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public final void accept(final FontProvider.FontResult result) {
        ArrayList<Consumer<FontProvider.FontResult>> callbacks;
        // Taking and removing the list under the lock means only one call delivers it. Callbacks
        // then run outside the lock, so other threads are not held up.
        synchronized (FontProvider.lock) {
            callbacks = FontProvider.pendingCallbacks.getOrDefault(cacheKey, null);
            // No list means another call already delivered the result, or nothing was registered
            // for this key.
            if (callbacks == null) return;
            FontProvider.pendingCallbacks.remove(cacheKey);
        }
        // Call all pending callbacks.
        for (int i = 0, size = callbacks.size(); i < size; i++) {
            callbacks.get(i).accept(result);
        }
    }
}
