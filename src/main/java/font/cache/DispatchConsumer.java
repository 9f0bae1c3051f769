package font.cache;

import androidx.core.util.Consumer;

/**
 * {@link Consumer} implementation used to hand {@link FontProvider.FontResult}
 * values to a {@link CallbackDispatcher}.
 */
public final class DispatchConsumer implements Consumer {
    public final CallbackDispatcher dispatcher;

    public DispatchConsumer(final CallbackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void accept(final Object o) {
        // Throws ClassCastException for anything that is not a FontResult.
        FontProvider.FontResult fontResult = (FontProvider.FontResult) o;
        dispatcher.dispatch(fontResult);
    }
}
