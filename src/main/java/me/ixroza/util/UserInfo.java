/*
 * Keeps the signed-in user's identity and profile in a process-wide singleton, backed by a
 * preferences file opened in multi-process mode. The constructor loads every field from that file.
 * Setters change memory only, and save writes all fields back in one synchronous commit, so
 * callers set fields and then call save. Calling loadAllUserData again picks up values another
 * process saved, overwriting unsaved changes held in memory.
 */
package me.ixroza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The signed-in user of this device, one instance per process, kept in its own preferences file.
 * The file is opened for several processes (RemoteService answers other processes from it), and
 * loadAllUserData reads it again. uid/sec/tk come from the register and login replies, ttp is the
 * server clock sent as "ct" with each request.
 */
public class UserInfo {
    private static final String NAME = "ixroza_user";

    /**
     * Created once by initInstance; the contexts passed in later calls are ignored.
     */
    private static UserInfo instance;

    private final Context context;

    private String uid;
    private String sec;
    private String tk;
    private long ttp;
    private String nick;
    private int gender;
    private String birthday;
    private String mobile;
    private String email;
    private boolean pass;
    private String tsina;
    private String tqq;
    private boolean registered;
    private boolean admin;

    private UserInfo(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        loadAllUserData();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            instance = new UserInfo(context);
        }
    }

    public static synchronized UserInfo getInstance(Context context) {
        initInstance(context);
        return instance;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences prefs() {
        // Multi-process mode makes getSharedPreferences check whether another process changed the
        // file, which is why the preferences are fetched again for every load and save.
        return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Missing keys give null strings, 0 for ttp and gender, and false for the flags. A fresh
     * install therefore reads as not logged in and not registered.
     */
    public synchronized void loadAllUserData() {
        SharedPreferences sp = prefs();
        uid = sp.getString("uid", null);
        sec = sp.getString("sec", null);
        tk = sp.getString("tk", null);
        ttp = sp.getLong("ttp", 0);
        nick = sp.getString("nick", null);
        gender = sp.getInt("gender", 0);
        birthday = sp.getString("birthday", null);
        mobile = sp.getString("mobile", null);
        email = sp.getString("email", null);
        pass = sp.getBoolean("pass", false);
        tsina = sp.getString("tsina", null);
        tqq = sp.getString("tqq", null);
        registered = sp.getBoolean("registered", false);
        admin = sp.getBoolean("admin", false);
    }

    /**
     * commit writes synchronously and blocks the calling thread, so another process loading right
     * after sees the new values. A null string passed to putString removes that key.
     */
    public synchronized void save() {
        prefs().edit()
                .putString("uid", uid)
                .putString("sec", sec)
                .putString("tk", tk)
                .putLong("ttp", ttp)
                .putString("nick", nick)
                .putInt("gender", gender)
                .putString("birthday", birthday)
                .putString("mobile", mobile)
                .putString("email", email)
                .putBoolean("pass", pass)
                .putString("tsina", tsina)
                .putString("tqq", tqq)
                .putBoolean("registered", registered)
                .putBoolean("admin", admin)
                .commit();
    }

    /**
     * Logged in means the server has handed out a session token.
     */
    public boolean isLogin() {
        // TextUtils.isEmpty is true for both null and "", so a cleared token counts as logged out.
        return !TextUtils.isEmpty(tk);
    }

    public String getUid() {
        return uid;
    }

    /**
     * Like every setter here, this changes only the in-memory value until save is called.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSec() {
        return sec;
    }

    public void setSec(String sec) {
        this.sec = sec;
    }

    public String getTk() {
        return tk;
    }

    public void setTk(String tk) {
        this.tk = tk;
    }

    public long getTtp() {
        return ttp;
    }

    public void setTtp(long ttp) {
        this.ttp = ttp;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * 0 unknown, 1 male, 2 female.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * "yyyy-MM", e.g. "1990-03".
     */
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getTsina() {
        return tsina;
    }

    public void setTsina(String tsina) {
        this.tsina = tsina;
    }

    public String getTqq() {
        return tqq;
    }

    public void setTqq(String tqq) {
        this.tqq = tqq;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
