/*
 * Runs each test under Robolectric, but doNotAcquirePackage keeps org.apache.http out of
 * Robolectric's instrumenting class loader. Classes such as URLEncodedUtils, which WebViewHelper
 * uses, are then loaded from the test classpath.
 */
package de.garnovio.tools.dmb;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, leaving org.apache.http to httpclient's jar instead of android-all's old copies. */
public class DmbTestRunner extends RobolectricTestRunner {

	public DmbTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
