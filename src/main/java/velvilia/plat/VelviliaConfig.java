package velvilia.plat;

/**
 * Where the platform's requests go. The base is a setting: Java system property
 * "ixroza.server" (the same one the host app's API reads), by default this machine.
 */
public final class VelviliaConfig {
	public static final String MP_SERVICE_URL = System.getProperty("ixroza.server", "http://127.0.0.1:8088");

	private VelviliaConfig() {
	}
}
