package dk.ralmelin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import stubs.server.StubServer;

/**
 * Robolectric with the stand-in servers of stubs/server: before each test's application starts,
 * they run (started once) and hold their seed data again.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        StubServer.ensureRunning();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
