package font.cache;

import android.os.Handler;

import java.util.concurrent.Callable;

import androidx.core.util.Consumer;

/**
 * Calls a Callable on the current thread and posts its result to a Consumer on the given handler.
 * Any exception is swallowed, so the consumer then gets null. The constructor casts a
 * FontLoadCallable and a PendingFontCallback to the generic types.
 */
public final class CallbackTask<T> implements Runnable {
    public Callable<T> callable;
    public Consumer<T> callback;
    public Handler handler;

    public CallbackTask(Handler handler, FontLoadCallable callable, PendingFontCallback callback) {
        this.callable = (Callable<T>) callable;
        this.callback = (Consumer<T>) callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        T result = null;
        try {
            result = callable.call();
        } catch (Exception ignored) {

        }
        Consumer<T> finalCallback = callback;
        final T finalResult = result;
        handler.post(() -> finalCallback.accept(finalResult));
    }
}
