/*
 * Serves as the empty common supertype of the stream operator classes.
 */
package reactive;

/**
 * Base type of the stream operators in reactive.operators (RxJava's Flowable under the project's
 * name). The operators only take their sources in their constructors, so the base holds nothing.
 */
public abstract class Stream<T> {
    protected Stream() {
    }
}
