/*
 * Stream created from a single StreamSource through Stream's no-argument constructor.
 */
package reactive.operators;

import reactive.Stream;
import reactive.StreamSource;

public final class FromSingleOperator<T> extends Stream<T> {
	public FromSingleOperator(StreamSource<T> source) {
		super();
	}
}
