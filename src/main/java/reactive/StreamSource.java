package reactive;

/**
 * A source a Stream can be built from (RxJava's SingleSource under the project's name).
 */
public interface StreamSource<T> {
}
