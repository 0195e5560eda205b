/*
 * Base for operators built on another stream; a null source throws NullPointerException.
 */
package reactive.operators;

import java.util.Objects;

import reactive.Stream;

abstract class SourceOperator<T, R> extends Stream<R> {
	SourceOperator(Stream<T> source) {
		super();
		Objects.requireNonNull(source, "source is null");
	}
}
