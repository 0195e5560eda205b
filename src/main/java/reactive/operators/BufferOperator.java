/*
 * Stream operator over a source stream of the same element type; construction only rejects a null
 * source.
 */
package reactive.operators;

import reactive.Stream;
import reactive.functions.Callback;

public final class BufferOperator<T> extends SourceOperator<T, T> {
	public BufferOperator(Stream<T> source, int bufferSize, boolean unbounded,
			boolean delayError, Callback onOverflow) {
		super(source);
	}
}
