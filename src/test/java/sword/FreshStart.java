package sword;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test in a class loader of its own, so that every test meets the MIDlet and
 * MicroEmulator with fresh statics, as a new start of the phone does.
 */
public class FreshStart implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        invocation.skip();
        run(context.getTargetClass(), context.getExecutable().getName());
    }

    /** Calls the method of a new instance of the test class, loaded anew, and returns its result. */
    static Object run(Class<?> test, String method) throws Throwable {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++)
            urls[i] = new File(path[i]).toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> fresh = loader.loadClass(test.getName());
        Method m = fresh.getDeclaredMethod(method);
        Constructor<?> c = fresh.getDeclaredConstructor();
        m.setAccessible(true);
        c.setAccessible(true);
        try {
            return m.invoke(c.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
