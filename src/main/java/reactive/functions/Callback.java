/*
 * A no-argument action whose run may throw any Throwable.
 */
package reactive.functions;

/**
 * An action without arguments, such as an overflow callback (RxJava's Action).
 */
public interface Callback {
    void run() throws Throwable;
}
