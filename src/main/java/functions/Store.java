package functions;

/** Marks a holder of values of type V under keys of type K (UgroupStore). */
public interface Store<K, V> {
}
