/*
 * Static helpers over Kotlin sequences; each passes its arguments unchanged to SequenceFactory or
 * to the inherited SequenceOperations methods and returns their result.
 */
package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.List;

public final class ObservableUtils extends SequenceOperations {

	public static <T> Sequence<T> from(Iterator<? extends T> iterator) {
		return SequenceFactory.fromIterator(iterator);
	}

	public static <T> Iterable<T> toIterable(Sequence<? extends T> observable) {
		// The class qualifier sends the call to SequenceOperations instead of back to this method
		// of the same name.
		return SequenceOperations.toIterable(observable);
	}

	public static <T> Sequence<T> take(Sequence<? extends T> observable, int n) {
		return SequenceOperations.take(observable, n);
	}

	// variant taking a bit mask of the arguments left at their defaults
	public static String join(Sequence observable, CharSequence separator,
			CharSequence prefix, CharSequence postfix, int limit,
			CharSequence truncated, Function1 selector, int defaultsMask,
			Object marker) {
		// The mask is not read here; SequenceOperations receives it together with the other
		// arguments and the marker.
		return SequenceOperations.join(observable, separator, prefix, postfix, limit, truncated,
				selector, defaultsMask, marker);
	}

	public static <T, R> Sequence<R> map(Sequence<? extends T> observable,
			Function1<? super T, ? extends R> mapper) {
		return SequenceOperations.map(observable, mapper);
	}

	public static <T> List<T> toList(Sequence<? extends T> observable) {
		return SequenceOperations.toList(observable);
	}
}
