/*
 * Wraps a single iterator as a Kotlin Sequence that can be iterated only once.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * Builds sequences.
 */
public class SequenceFactory {

    /**
     * A sequence over the given iterator; it can be iterated only once, since the iterator is
     * used up by the first pass.
     */
    @SuppressWarnings("unchecked")
    public static <T> Sequence<T> fromIterator(Iterator<? extends T> iterator) {
        // A one-slot array holds the iterator so the lambda can clear it, and the array also
        // serves as its lock.
        final Iterator<T>[] pending = new Iterator[]{iterator};
        return () -> {
            // The lock lets only one of two concurrent iterator() calls get the iterator; the
            // other throws.
            synchronized (pending) {
                Iterator<T> it = pending[0];
                if (it == null) {
                    throw new IllegalStateException("This sequence can be consumed only once.");
                }
                pending[0] = null;
                return it;
            }
        };
    }
}
