/*
 * Builds one OkHttpClient lazily under the class lock, with a 15 s connect timeout and 30 s read
 * and write timeouts, and returns that same instance to every caller.
 */
package velvilia.plat.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The one OkHttp client shared by the platform and the host app.
 */
public final class HttpClients {
	public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

	private static OkHttpClient client;

	private HttpClients() {
	}

	public static synchronized OkHttpClient getOkHttpClient() {
		if (client == null) {
			client = new OkHttpClient();
			// These timeouts are applied only when the client is first created; a caller that
			// changes the shared client changes it for everyone.
			client.setConnectTimeout(15, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
			client.setWriteTimeout(30, TimeUnit.SECONDS);
		}
		return client;
	}
}
