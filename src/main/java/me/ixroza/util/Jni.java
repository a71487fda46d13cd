package me.ixroza.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * Once a bridge to a native library that held the server settings and encoded the requests. This
 * Java version decodes nothing: the arguments of j1/j2 are ignored and the settings come from the
 * system properties "ixroza.server" and "ixroza.apptk". Requests go out in the plain encoding
 * through Client's own helpers: form field "data" = the request JSON text, "jm" = the current
 * time in milliseconds.
 */
public class Jni {
    private static final Jni instance = new Jni();

    private Jni() {
    }

    public static Jni J() {
        return instance;
    }

    /**
     * The app server, without a trailing slash.
     */
    public String j1(String s) {
        return System.getProperty("ixroza.server", "http://127.0.0.1:8088");
    }

    /**
     * The app token.
     */
    public String j2(Context context, String s) {
        return System.getProperty("ixroza.apptk", "ixroza");
    }

    /**
     * Posts the request to a path of the app server (an address under Client.getDomain() is
     * taken as its path) and returns the reply, or Client.http's error reply.
     */
    public String j6(Context context, JSONObject jo, String path) {
        String domain = Client.getDomain();
        if (path.startsWith(domain)) {
            path = path.substring(domain.length());
        }
        return Client.http(context, jo.toString(), jm(), path);
    }

    /**
     * Posts a web page's form for a WebView (Client.postUrl passes the WebView's user agent as
     * ua) and returns the page in the JSON form HttpResponse reads.
     */
    public String j9(Context context, String ua, JSONObject jo, String cmd) {
        if (!cmd.startsWith("http")) {
            cmd = Client.getDomain() + cmd;
        }
        return Client.webviewPost(context, ua, jo.toString(), jm(), cmd);
    }

    private static String jm() {
        return String.valueOf(System.currentTimeMillis());
    }
}
