/*
 * Same-type stream operator wrapping a source stream, which must be non-null.
 */
package reactive.operators;

import reactive.Stream;

public final class WrapperOperator<T> extends SourceOperator<T, T> {
	public WrapperOperator(Stream<T> source) {
		super(source);
	}
}
