/*
 * Implements lazy take and map, an eager toList and join, and an Iterable view over Kotlin
 * sequences, each pulling from the source's iterator.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Operations on sequences: conversions, take, map and join.
 */
public class SequenceOperations {

    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> toIterable(Sequence<? extends T> sequence) {
        // Each iterator() call goes to the sequence, so a once-only sequence still allows a single
        // pass.
        return () -> (Iterator<T>) sequence.iterator();
    }

    /** A sequence of at most the first n elements; n must not be negative. */
    public static <T> Sequence<T> take(Sequence<? extends T> sequence, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return () -> new Iterator<T>() {
            private final Iterator<? extends T> source = sequence.iterator();
            private int left = n;

            @Override
            public boolean hasNext() {
                // left is checked first, so the source is never asked again after n elements, or
                // at all for n = 0.
                return left > 0 && source.hasNext();
            }

            @Override
            public T next() {
                // Calling next past n throws even when the source has more elements.
                if (left <= 0) {
                    throw new NoSuchElementException();
                }
                left--;
                return source.next();
            }
        };
    }

    /**
     * Joins the elements into one string. Bits of defaultsMask mark the arguments left at their
     * defaults: 1 separator (", "), 2 prefix (""), 4 postfix (""), 8 limit (-1, no limit),
     * 16 truncated ("..."), 32 selector (none). marker is unused.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String join(Sequence sequence, CharSequence separator,
            CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, Function1 selector, int defaultsMask,
            Object marker) {
        if ((defaultsMask & 1) != 0) separator = ", ";
        if ((defaultsMask & 2) != 0) prefix = "";
        if ((defaultsMask & 4) != 0) postfix = "";
        if ((defaultsMask & 8) != 0) limit = -1;
        if ((defaultsMask & 16) != 0) truncated = "...";
        if ((defaultsMask & 32) != 0) selector = null;
        StringBuilder sb = new StringBuilder(prefix);
        int count = 0;
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            // With limit 2 over a, b, c and the other defaults: a is appended, then ", b", then
            // the third element adds a separator and breaks, so the result is "a, b, ..." once
            // truncated is appended.
            if (++count > 1) sb.append(separator);
            if (limit >= 0 && count > limit) break;
            // A null element or a null selector result appends "null" through String.valueOf.
            Object text = selector != null ? selector.invoke(element) : element;
            if (text instanceof CharSequence) {
                sb.append((CharSequence) text);
            } else {
                sb.append(String.valueOf(text));
            }
        }
        // count exceeds limit only after a break, so truncated is added only when elements were
        // cut; limit 0 on a non-empty sequence gives prefix, "..." and postfix.
        if (limit >= 0 && count > limit) sb.append(truncated);
        return sb.append(postfix).toString();
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> sequence,
            Function1<? super T, ? extends R> mapper) {
        // mapper runs on each next call, not on hasNext, and runs again on every new pass.
        return () -> new Iterator<R>() {
            private final Iterator<? extends T> source = sequence.iterator();

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public R next() {
                return mapper.invoke(source.next());
            }
        };
    }

    /**
     * Drains one fresh iterator, so a once-only sequence cannot be read again afterwards.
     */
    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        List<T> list = new ArrayList<>();
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
