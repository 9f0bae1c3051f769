package app.sequence

/**
 * A sequence whose first element is produced by [source] and whose every next element is the
 * result of applying [transformer] to the previous one.
 *
 * @param source The function producing the first element. If it returns a `null` value, the
 * sequence is empty.
 * @param transformer The function to apply to each element. The function accepts an element of
 * type [T] and returns the next one. If it returns a `null` value, sequence
 * iteration ends there.
 */
internal class TransformSequence<T>(
    private val source: ()->T?,
    private val transformer: (T) -> T?
) : Sequence<T> {

    override operator fun iterator() = TransformIterator()

    inner class TransformIterator : Iterator<T> {
        private var value: T? = null

        // -2 for initial unknown, -1 for unknown, 0 for done, 1 for continue
        private var state = -2

        private fun computeNext() {
            // State -2 means the source has not run yet, so it is called once. Later steps
            // transform the stored value, which is non-null whenever state is -1.
            value = if (state == -2) source() else transformer(value ?: throw NullPointerException())
            // State 0 is never left, so after the end hasNext stays false and next throws.
            state = if (value == null) 0 else 1
        }

        override fun next(): T {
            if (state < 0) {
                computeNext()
            }
            if (state == 0) {
                throw NoSuchElementException()
            }
            val result = value ?: throw NullPointerException("null cannot be cast to non-null type T")
            // Marks the element consumed so the following hasNext or next computes a new one.
            // Repeated hasNext calls do not advance.
            state = -1
            return result
        }

        override fun hasNext(): Boolean {
            if (state < 0) {
                computeNext()
            }
            return state == 1
        }
    }
}
