package font.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FontProvider {
    /**
     * ThreadPoolExecutor which creates threads using {@link FontThreadFactory}
     */
    public static final ThreadPoolExecutor executor;

    static {
        // At most one worker, so loads run one at a time in queue order. The queue is unbounded,
        // and the idle worker ends after 10 s.
        executor = new ThreadPoolExecutor(0, 1, 10000,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new FontThreadFactory());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Lock object used to guard {@link #pendingCallbacks}
     */
    public static final Object lock = new Object();

    /**
     * Cache used to store the Typeface results which have been loaded in this
     * instance.
     */
    public static final LruCache<String, Typeface> typefaceCache;

    /**
     * Map containing pending callbacks which are awaiting the result of a load.
     */
    public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingCallbacks;

    static {
        typefaceCache = new LruCache<>(16);
        pendingCallbacks = new SimpleArrayMap<>();
    }

    /**
     * Synchronously fetches a {@link Typeface}
     */
    public static FontResult fetchTypeface(String cacheKey, Context context, FontRequest request, int style) {
        // A cache hit returns without fetching.
        Typeface typeface =
                typefaceCache.get(cacheKey);
        // If the typeface has been cached, return a result immediately
        if (typeface != null) {
            return new FontResult(typeface);
        }
        final FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package gives -1.
            return new FontResult(-1);
        }
        int resultCode;
        // Fetch status 1 maps to -2, and any status other than 0 or 1 maps to -3.
        switch (result.getStatusCode()) {
            case 0:
                boolean ok = true;
                FontInfo[] fonts = result.getFonts();
                // A null or empty font list gives 1 even though the fetch itself succeeded.
                if (fonts == null || fonts.length == 0) {
                    resultCode = 1;
                    break;
                }
                resultCode = 0;
                // the first font with a non-zero result decides; negative ones are a general failure
                for (FontInfo font : fonts) {
                    int code = font.getResultCode();
                    if (code != 0) {
                        if (code < 0) {
                            ok = false;
                            break;
                        }
                        // A positive font code is returned as is. For example, codes {0, 2, -1}
                        // give 2 because the loop stops at 2.
                        resultCode = code;
                        break;
                    }
                }
                if (!ok) {
                    resultCode = -3;
                }
                break;
            case 1:
                resultCode = -2;
                break;
            default:
                resultCode = -3;
                break;
        }
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }
        // Build a Typeface from the font files fetched
        typeface = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), style);
        // If we got a typeface, cache it so that we don't load it again
        if (typeface != null) {
            // Only successful builds are cached, so failures are fetched again on the next call.
            typefaceCache.put(cacheKey, typeface);
            return new FontResult(typeface);
        }
        // A null typeface from createFromFonts is reported as -3.
        return new FontResult(-3);
    }

    /**
     * Holds the result of a font load operation.
     */
    public static final class FontResult {
        // Null when the load failed
        public final Typeface typeface;
        public final int statusCode;

        /**
         * Constructor used to fail with an integer result code.
         */
        public FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        /**
         * Constructor used to succeed with a {@link Typeface} result.
         */
        @SuppressLint("WrongConstant")
        public FontResult(Typeface typeface) {
            // 0 marks success, so the int constructor must be given a non-zero code or the result
            // would read as a success with no typeface.
            this.typeface = typeface;
            statusCode = 0;
        }

    }
}
