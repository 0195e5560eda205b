/*
 * Same-type operator over a non-null source stream that can also be handed values as a
 * ValueConsumer.
 */
package reactive.operators;

import reactive.Stream;
import reactive.functions.ValueConsumer;

public final class CallbackOperator<T> extends SourceOperator<T, T>
		implements ValueConsumer<T> {
	public CallbackOperator(Stream<T> source) {
		super(source);
	}

	@Override
	public void accept(T value) {
		/* no implementation required */
	}
}
