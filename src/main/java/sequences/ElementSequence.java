package sequences;

import java.util.Iterator;

/**
 * A lazily evaluated sequence of elements (Kotlin's Sequence under the project's name).
 */
public interface ElementSequence<T> {
    Iterator<T> iterator();
}
