/*
 * A one-value callback whose accept may throw any Throwable.
 */
package reactive.functions;

/**
 * Receives one value (RxJava's Consumer).
 */
public interface ValueConsumer<T> {
    void accept(T value) throws Throwable;
}
