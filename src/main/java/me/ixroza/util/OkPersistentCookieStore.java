/*
 * Persists HTTP cookies per host in a private preferences file, each host key holding a JSON array
 * of cookie objects with an absolute expiry in milliseconds, or -1 for none. Each public method
 * reads a host's array through read, which rebuilds HttpCookie objects and skips expired ones. It
 * then edits that list in memory and writes it back through write, which removes the key when the
 * list is empty. read fills a parallel list of expiries beside the cookies, and both lists must
 * stay index-aligned until write pairs them again. Nothing is cached in the object.
 */
package me.ixroza.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import velvilia.plat.lib.LogUtil;

/**
 * The cookies of the OkHttp requests, kept in preferences so that a session survives restarts:
 * one entry per host holding a JSON array of its cookies. Expired cookies are dropped on reading.
 * A new store is made for every request, so each call works on the preferences directly.
 */
public class OkPersistentCookieStore implements CookieStore {
    private static final String TAG = LogUtil.makeLogTag(OkPersistentCookieStore.class);
    private static final String NAME = "ixroza_cookies";

    private final SharedPreferences prefs;

    public OkPersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The host is lower-cased, so "Example.com" and "example.com" share one entry. A null URI, or
     * one without a host, maps to the empty key.
     */
    private static String key(URI uri) {
        return uri == null || uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    }

    /**
     * The expiry is passed separately because HttpCookie keeps only a relative max age; storing
     * the absolute time lets read recompute the remaining age later.
     */
    private static JSONObject toJson(HttpCookie c, long expiry) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("name", c.getName());
        jo.put("value", c.getValue());
        jo.put("domain", c.getDomain());
        jo.put("path", c.getPath());
        jo.put("secure", c.getSecure());
        jo.put("version", c.getVersion());
        jo.put("expiry", expiry);
        return jo;
    }

    /**
     * Adds one entry to expiries for each returned cookie, at the same index. For example, a
     * stored expiry of now + 90,500 ms gives a max age of 90 seconds, because integer division
     * drops the remainder. A parse error partway through keeps the cookies read before it and
     * loses the rest.
     */
    private List<HttpCookie> read(String host, List<Long> expiries) {
        List<HttpCookie> list = new ArrayList<HttpCookie>();
        String text = prefs.getString(host, null);
        if (text == null) {
            return list;
        }
        try {
            JSONArray ja = new JSONArray(text);
            long now = System.currentTimeMillis();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                long expiry = jo.optLong("expiry", -1);
                // An expiry of -1 is kept until removed, and anything at or before now is skipped.
                // A skipped cookie stays in storage until the next add or remove for its host
                // rewrites the array without it.
                if (expiry != -1 && expiry <= now) {
                    continue;
                }
                HttpCookie c = new HttpCookie(jo.getString("name"), jo.optString("value"));
                if (jo.has("domain")) c.setDomain(jo.getString("domain"));
                if (jo.has("path")) c.setPath(jo.getString("path"));
                c.setSecure(jo.optBoolean("secure"));
                c.setVersion(jo.optInt("version"));
                if (expiry != -1) c.setMaxAge((expiry - now) / 1000);
                list.add(c);
                expiries.add(expiry);
            }
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
        return list;
    }

    private void write(String host, List<HttpCookie> cookies, List<Long> expiries) {
        // Removing the key instead of storing an empty array keeps empty hosts out of getURIs,
        // getCookies and removeAll's check.
        if (cookies.isEmpty()) {
            prefs.edit().remove(host).apply();
            return;
        }
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < cookies.size(); i++) {
                // Relies on cookies and expiries having the same size and order, which read, add
                // and remove keep.
                ja.put(toJson(cookies.get(i), expiries.get(i)));
            }
            prefs.edit().putString(host, ja.toString()).apply();
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Holds both the instance lock and a class-wide lock, so adds from separate store instances
     * cannot interleave their read-modify-write of one host. Any stored cookie equal to the new
     * one under HttpCookie equality (name, domain, path) is dropped first, so setting a cookie
     * again replaces its old value.
     */
    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        synchronized (OkPersistentCookieStore.class) {
            String host = key(uri);
            List<Long> expiries = new ArrayList<Long>();
            List<HttpCookie> cookies = read(host, expiries);
            for (int i = cookies.size() - 1; i >= 0; i--) {
                if (cookies.get(i).equals(cookie)) {
                    cookies.remove(i);
                    expiries.remove(i);
                }
            }
            long maxAge = cookie.getMaxAge();
            // a max age of 0 deletes the cookie; -1 keeps it without expiry
            if (maxAge != 0) {
                cookies.add(cookie);
                // For example, a max age of 3600 at time T stores T + 3,600,000 ms.
                expiries.add(maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000);
            }
            write(host, cookies, expiries);
        }
    }

    /**
     * Returns every unexpired cookie stored under the URI's host, whatever its path or secure
     * flag.
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return read(key(uri), new ArrayList<Long>());
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> all = new ArrayList<HttpCookie>();
        // Treats every key of the file as a host and merges the unexpired cookies of all of them.
        for (String host : prefs.getAll().keySet()) {
            all.addAll(read(host, new ArrayList<Long>()));
        }
        return all;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<URI>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                // Builds an http URI from each host key. A key that cannot form a URI is logged
                // and skipped.
                uris.add(new URI("http", e.getKey(), null, null));
            } catch (Exception ex) {
                LogUtil.LOGE(TAG, ex.getMessage(), ex);
            }
        }
        return uris;
    }

    /**
     * Walks the two lists with paired iterators, advancing the expiry iterator before each cookie
     * comparison so both stay on the same index. It writes back even when nothing matched, which
     * also drops expired entries.
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = key(uri);
        List<Long> expiries = new ArrayList<Long>();
        List<HttpCookie> cookies = read(host, expiries);
        boolean removed = false;
        Iterator<HttpCookie> it = cookies.iterator();
        Iterator<Long> ex = expiries.iterator();
        while (it.hasNext()) {
            ex.next();
            if (it.next().equals(cookie)) {
                it.remove();
                ex.remove();
                removed = true;
            }
        }
        write(host, cookies, expiries);
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        // Returns true when the file held any key before it was cleared.
        boolean had = !prefs.getAll().isEmpty();
        prefs.edit().clear().apply();
        return had;
    }
}
