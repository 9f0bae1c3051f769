package fontcompat;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

public final class TypefaceHelper {
    /**
     * Carries a {@link ResourcesCompat.FontCallback} where a font request callback is expected; the
     * font/cache tasks hand results to {@link #fontCallback}.
     */
    public static class CallbackAdapter extends FontsContractCompat.FontRequestCallback {
        /**
         * The adapter overrides nothing, so its own request callbacks do nothing. Results reach
         * only fontCallback.
         */
        public final ResourcesCompat.FontCallback fontCallback;

        public CallbackAdapter(final ResourcesCompat.FontCallback fontCallback) {
            this.fontCallback = fontCallback;
        }
    }
}
