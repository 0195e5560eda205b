/*
 * Adds a listener hook to SdkModule for the module that replaces the bootstrap's own setup.
 */
package modules;

import listeners.EmptyListener;

/**
 * A module whose init replaces SdkBootstrap's own module setup; it gets a listener first.
 */
public interface ExtendedSdkModule extends SdkModule {
    void setListener(EmptyListener listener);
}
