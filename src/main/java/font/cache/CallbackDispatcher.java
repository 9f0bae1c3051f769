/*
 * Turns a FontResult into a post on the handler's thread. Status 0 goes to a success task that
 * carries the typeface, and any other status goes to a failure task that carries the code. The
 * adapter is kept as a FontRequestCallback, and both tasks cast it back to read its fontCallback.
 */
package font.cache;

import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import fontcompat.TypefaceHelper;

public final class CallbackDispatcher {
    public final FontRequestCallback callback;
    public final Handler handler;

    public CallbackDispatcher(final TypefaceHelper.CallbackAdapter callback,
                              final Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public final void dispatch(final FontProvider.FontResult result) {
        if (result.statusCode == 0) {
            handler.post(new TypefaceCallbackTask(callback, result.typeface));
        } else {
            handler.post(new IntCallbackTask(callback, result.statusCode));
        }
    }
}
