package velvilia.plat;

/** Test-only access to the offer-wall library's service state. */
public final class PlatTests {
    private PlatTests() {
    }

    /** A new process has no trial-time service yet. */
    public static void newProcess() {
        LocalService.instance = null;
    }

    /** Runs what the trial-time service's own thread has due now. */
    public static void idleLocalService() throws Exception {
        if (LocalService.instance != null) {
            java.lang.reflect.Field f = LocalService.class.getDeclaredField("handler");
            f.setAccessible(true);
            android.os.Handler h = (android.os.Handler) f.get(LocalService.instance);
            org.robolectric.Shadows.shadowOf(h.getLooper()).idle();
        }
    }

    public static LocalService localService() {
        return LocalService.instance;
    }
}
