/*
 * Tests font loading against the provider set up by FontHost.install. fetchTypeface returns either
 * a typeface or a status code and caches typefaces by key, and provider failures map to fixed
 * codes. CallbackTask runs a FontLoadCallable on FontProvider's executor and posts its result to
 * the main looper, where each consumer registered under the key gets it once. CallbackDispatcher
 * likewise posts results to a ResourcesCompat.FontCallback. setUp installs the provider and
 * empties the static cache so each test starts uncached.
 */
package font.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.util.Consumer;

import fontcompat.TypefaceHelper;
import host.FontHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FontHost.install(context);
        // The cache is static and outlives a single test, so it is emptied to keep the cache-only
        // check meaningful.
        FontProvider.typefaceCache.evictAll();
    }

    private static FontRequest request(String query) {
        return request(FontHost.AUTHORITY, query, FontHost.CERTIFICATE);
    }

    /**
     * One certificate set holding one certificate; any other bytes fail the signature check.
     */
    private static FontRequest request(String authority, String query, byte[] certificate) {
        return new FontRequest(authority, FontHost.PACKAGE, query,
                Collections.singletonList(Collections.singletonList(certificate)));
    }

    private int status(FontRequest request) {
        // The query doubles as the cache key.
        return FontProvider.fetchTypeface(request.getQuery(), context, request, Typeface.NORMAL).statusCode;
    }

    @Test
    public void fetchTypefaceLoadsFromProviderAndCachesIt() {
        FontProvider.FontResult first = FontProvider.fetchTypeface("gurmukhi", context, request("gurmukhi"), Typeface.NORMAL);
        assertEquals(0, first.statusCode);
        assertNotNull(first.typeface);
        // With the provider gone, only the cache can answer.
        shadowOf(context.getPackageManager()).removePackage(FontHost.PACKAGE);
        assertSame(first.typeface, FontProvider.fetchTypeface("gurmukhi", context, request("gurmukhi"), Typeface.NORMAL).typeface);
        // With the provider gone, an uncached key gives -1, the same code as an unknown authority
        // below.
        assertEquals(-1, FontProvider.fetchTypeface("uncached", context, request("gurmukhi"), Typeface.NORMAL).statusCode);
    }

    @Test
    public void failuresMapToStatusCodes() {
        assertEquals(-1, status(request("com.example.nothing", "a", FontHost.CERTIFICATE)));
        assertEquals(-2, status(request(FontHost.AUTHORITY, "a", "another signer".getBytes())));
        assertEquals(1, status(request(FontHost.NO_FONTS)));
        // A query of FontHost.CODE followed by a number makes the provider report that number: 3
        // comes back as 3, while -1 comes back as -3, the same as a missing font file.
        assertEquals(3, status(request(FontHost.CODE + 3)));
        assertEquals(-3, status(request(FontHost.CODE + -1)));
        assertEquals(-3, status(request(FontHost.FILE_GONE)));
    }

    @Test
    public void callbackTaskHandsResultToEveryConsumerForTheKeyOnce() throws Exception {
        List<String> got = new ArrayList<>();
        // The consumers are registered while holding FontProvider.lock.
        synchronized (FontProvider.lock) {
            ArrayList<Consumer<FontProvider.FontResult>> consumers = new ArrayList<>();
            consumers.add(r -> got.add("a" + r.statusCode));
            consumers.add(r -> got.add("b" + r.statusCode));
            FontProvider.pendingCallbacks.put("key", consumers);
        }
        Handler main = new Handler(Looper.getMainLooper());
        // The test expects accepting a result to reach each consumer registered under "key" once;
        // a second accept reaches none.
        PendingFontCallback pending = new PendingFontCallback("key");
        FontProvider.executor.execute(new CallbackTask<FontProvider.FontResult>(main,
                new FontLoadCallable("key", context, request(FontHost.NO_FONTS), Typeface.NORMAL), pending));
        // Blocks on an empty task submitted after the load; the consumers still have not run,
        // because delivery waits on the main looper.
        FontProvider.executor.submit(() -> { }).get();
        assertEquals(Collections.emptyList(), got);
        shadowOf(Looper.getMainLooper()).idle();
        // NO_FONTS gives status 1, handed to both consumers in registration order.
        assertEquals(Arrays.asList("a1", "b1"), got);
        // The second accept adds nothing, so the list stays at two entries.
        pending.accept(new FontProvider.FontResult(Typeface.DEFAULT));
        assertEquals(2, got.size());
    }

    @Test
    public void dispatcherPostsSuccessAndFailureToFontCallback() {
        List<Object> got = new ArrayList<>();
        ResourcesCompat.FontCallback fontCallback = new ResourcesCompat.FontCallback() {
            @Override public void onFontRetrieved(Typeface typeface) { got.add(typeface); }
            @Override public void onFontRetrievalFailed(int reason) { got.add(reason); }
        };
        CallbackDispatcher dispatcher = new CallbackDispatcher(
                new TypefaceHelper.CallbackAdapter(fontCallback), new Handler(Looper.getMainLooper()));
        // A typeface goes to onFontRetrieved; the code -2 below goes to onFontRetrievalFailed.
        new DispatchConsumer(dispatcher).accept(new FontProvider.FontResult(Typeface.MONOSPACE));
        dispatcher.dispatch(new FontProvider.FontResult(-2));
        // Nothing is delivered until the main looper runs.
        assertEquals(0, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Typeface.MONOSPACE, -2), got);
    }
}
