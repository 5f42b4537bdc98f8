package jp.co.galsalia.PackeSave;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with NativeFuncs left to the JVM's class loader: a JNI library binds to one
 * class loader only, and each Robolectric sandbox has its own, so libPackeSave is loaded once and
 * every sandbox shares it.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("jp.co.galsalia.NativeFuncs").build();
	}
}
