/*
 * Same-type stream operator whose constructor only requires a non-null source.
 */
package reactive.operators;

import reactive.Stream;

public final class DelegatingOperator<T> extends SourceOperator<T, T> {
	public DelegatingOperator(Stream<T> source) {
		super(source);
	}
}
