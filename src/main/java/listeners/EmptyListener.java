package listeners;

/**
 * Listener handed to an ExtendedSdkModule; it has no callbacks of its own.
 */
public interface EmptyListener {
}
