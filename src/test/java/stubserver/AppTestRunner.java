package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric, with one backend stand-in per test JVM. The server is started before any app class
 * is loaded (the app reads the ixroza.server setting once, in static fields), and this package is
 * kept out of Robolectric's sandboxes so that every test class sees the same server. The
 * framework's own TabHost runs: Robolectric's shadow looks its TabWidget up in the activity, where
 * a fragment's tab host is not yet while its view is being created.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("ixroza.server", server.url());
            System.setProperty("ixroza.upload", server.url() + "/a/v1.1/h.json");
        }
        return server;
    }

    /**
     * Each test starts as a new process (no singleton of a previous test's application or user)
     * on the real day.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        finishBackgroundWork(sandbox);
        clearStatic(sandbox, "android.support.v4.content.LocalBroadcastManager", "mInstance");
        clearStatic(sandbox, "me.ixroza.util.UserInfo", "instance");
        clearStatic(sandbox, "me.ixroza.util.ForegroundMonitor", "instance");
        clearStatic(sandbox, "velvilia.plat.util.PlatUtils", "velviliaPlat");
        clearStatic(sandbox, "velvilia.plat.util.PlatUtils", "init");
        clearStatic(sandbox, "velvilia.plat.util.PlatUtils", "lastClickTime");
        clearStatic(sandbox, "me.ixroza.util.AdListManager", "domobInited");
        clearStatic(sandbox, "cn.dow.android.DOW", "instance");
        clearStatic(sandbox, "cn.dow.android.DOW", "offers");
        clearStatic(sandbox, "cn.dow.android.DOW", "reopenOffers");
        clearStatic(sandbox, "com.dlnetwork.DevInit", "offers");
        clearStatic(sandbox, "com.dlnetwork.DevInit", "taskOffers");
        server().resetClock();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * The previous test's process ends: its requests still running on AsyncTask's threads finish,
     * and its services' own threads stop.
     */
    private static void finishBackgroundWork(Sandbox sandbox) throws Exception {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) loader.loadClass("android.os.AsyncTask")
                .getField("THREAD_POOL_EXECUTOR").get(null);
        long end = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Class<?> handlerThread = loader.loadClass("android.os.HandlerThread");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the app's services name their threads "Service[...]"; the framework's own (such as
            // the preferences' writer) keep running
            if (handlerThread.isInstance(thread) && thread.getName().startsWith("Service[")) {
                handlerThread.getMethod("quit").invoke(thread);
                thread.join(1000);
            }
        }
    }

    private static void clearStatic(Sandbox sandbox, String className, String fieldName) throws Exception {
        Field field = sandbox.getRobolectricClassLoader().loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        if (field.getType() == boolean.class) {
            field.setBoolean(null, false);
        } else if (field.getType() == long.class) {
            field.setLong(null, 0);
        } else if (field.getType() == java.util.concurrent.atomic.AtomicBoolean.class) {
            ((java.util.concurrent.atomic.AtomicBoolean) field.get(null)).set(false);
        } else if (field.getType() == java.util.List.class) {
            ((java.util.List<?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = Arrays.copyOf(shadows, shadows.length + 2);
        all[shadows.length] = me.ixroza.FrameworkTabHost.class;
        all[shadows.length + 1] = me.ixroza.FrameworkTabHost.FrameworkTabSpec.class;
        return all;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
