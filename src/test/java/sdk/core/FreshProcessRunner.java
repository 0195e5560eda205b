/*
 * Gives each test method its own Robolectric sandbox by making each method's instrumentation
 * configuration distinct.
 */
package sdk.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Each test runs in a fresh process: a sandbox of its own (so the app's static state starts anew,
 * as on a device launch; the pom points every backend host of the settings at a closed local port).
 */
public class FreshProcessRunner extends RobolectricTestRunner {
    public FreshProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class named here exists nowhere; the name only differs per method. Robolectric
        // reuses a sandbox only for an equal configuration, so each method loads the app's classes
        // afresh.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("fresh.process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
