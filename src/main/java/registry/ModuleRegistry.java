/*
 * Holds the module slots as mutable static fields. ProcessInitializer writes them and SdkBootstrap
 * reads them; a null slot means no module is there.
 */
package registry;

import modules.ExtendedSdkModule;
import modules.SdkModule;

/**
 * The modules SdkBootstrap drives, one slot each; an empty slot is skipped. ProcessInitializer
 * fills them.
 */
public final class ModuleRegistry {
    public static SdkModule baseModule;
    public static SdkModule stateModule;
    public static SdkModule billingModule;
    public static SdkModule networkModule;
    public static SdkModule commModule;
    public static SdkModule deferredModule;
    public static SdkModule uidModule;
    public static ExtendedSdkModule extensionModule;
}
