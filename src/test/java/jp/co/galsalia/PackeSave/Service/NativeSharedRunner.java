package jp.co.galsalia.PackeSave.Service;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with jp.co.galsalia.NativeFuncs taken from the JVM's own class loader: the JVM binds
 * libPackeSave to the first class loader that loads it, so every sandbox (and NativeFuncsTest)
 * must share that one class.
 */
public class NativeSharedRunner extends RobolectricTestRunner {
    public NativeSharedRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("jp.co.galsalia.NativeFuncs").build();
    }
}
