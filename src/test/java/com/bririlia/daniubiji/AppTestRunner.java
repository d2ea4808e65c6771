/*
 * Starts one StandInServer for the whole JVM the first time a test class is run, and publishes its
 * address as the system property daniubiji.server before any test runs. The stubserver package and
 * this class stay out of Robolectric's instrumented class loader, so every test and the server
 * share one static field and one state.
 */
package com.bririlia.daniubiji;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), started once per JVM
 * on a free port of 127.0.0.1; the setting daniubiji.server points the app at it. The server is
 * loaded outside Robolectric's sandbox, so it keeps real time and one state for the whole run.
 */
public class AppTestRunner extends RobolectricTestRunner {
	/**
	 * Shared by all test classes, because this class is loaded once, outside the sandbox.
	 */
	private static StandInServer server;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// The lock lets only one constructor start the server when runners are built at the same
		// time.
		synchronized (AppTestRunner.class) {
			if (server == null) {
				try {
					// Port 0 lets the system choose a free port.
					server = StandInServer.start(0);
				} catch (java.io.IOException e) {
					throw new InitializationError(e);
				}
				System.setProperty("daniubiji.server", "127.0.0.1:" + server.getPort());
			}
		}
	}

	public static StandInServer server() {
		return server;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Without these exclusions each sandbox would load its own copy of this class, whose
		// server field would never have been set.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver").doNotAcquireClass(AppTestRunner.class.getName()).build();
	}
}
