/*
 * Stands in for the app's backend (the me.ixroza app API and the velvilia offer-wall API): the
 * server's memory. Accounts, tokens, points, installs, check-ins, claims, draws, messages and
 * invites live here; the tasks, ads and prizes come from stubserver/data.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class State {
    final JSONObject data;
    final Random random = new Random();
    /** Added to the wall clock, so a test can move the server a day or a trial time ahead. */
    long clockOffset;

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, User> tokens = new HashMap<String, User>();
    /** Device ids (imei, android id, mac) of the users, for the offer-wall requests, which carry no token. */
    final Map<String, User> devices = new HashMap<String, User>();
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final Set<String> preTokens = new HashSet<String>();
    final List<String> feedbacks = new ArrayList<String>();
    final List<String> mails = new ArrayList<String>();
    final List<JSONObject> reports = new ArrayList<JSONObject>();
    final List<JSONObject> events = new ArrayList<JSONObject>();
    final Map<String, Integer> activations = new HashMap<String, Integer>();
    /** Installs verified per ad and day, for today_done. */
    final Map<String, Integer> adDone = new HashMap<String, Integer>();
    User lastActive;
    /** The server's own address, put in front of the data's relative links. */
    String base = "";
    private int nextUid = 100001;
    private int nextPackLog = 1;

    static final class Install {
        long started;      // vi st 1/2 or st.json
        boolean verified;
        int checkins;      // daily check-ins done after the install
        String lastDay = "";
        long checkinStarted;
        boolean cplClaimed;
    }

    static final class Deep {
        int status;        // 0 new, 1 joined, 2 screenshots under review, 9 done
        long uploadedAt;
    }

    static final class User {
        String uid, sec, tk, nick, email, pass, mobile, birthday = "";
        int gender;
        String tsina = "", tqq = "";
        String inviter;
        long regAt;
        long dami, total, shareTotal;
        final List<long[]> earnings = new ArrayList<long[]>();
        final List<String> records = new ArrayList<String>();
        final Set<String> done = new HashSet<String>();
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        final Map<Long, Install> installs = new HashMap<Long, Install>();
        final Map<Long, Deep> deeps = new HashMap<Long, Deep>();
        final Map<Long, Integer> shares = new HashMap<Long, Integer>();
        final Map<Long, Long> shareLeft = new HashMap<Long, Long>();
        final Map<Long, Long> kankanAt = new HashMap<Long, Long>();
        final Map<Integer, String[]> packLogs = new HashMap<Integer, String[]>();
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        final List<String> invitees = new ArrayList<String>();
        long verifiedAt;
    }

    State() {
        try (InputStream in = State.class.getResourceAsStream("/stubserver/data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stubserver/data.json not readable", e);
        }
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(now()));
    }

    String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now()));
    }

    /** Start of the next day, when the lists' data changes. */
    long nextRefresh() {
        try {
            return new SimpleDateFormat("yyyyMMdd").parse(today()).getTime() + 86400000L;
        } catch (Exception e) {
            return now() + 86400000L;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ users

    User register(JSONObject req) throws Exception {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.sec = UUID.randomUUID().toString().replace("-", "");
        u.nick = "米友" + u.uid;
        u.regAt = now();
        String code = req.optString("xx01", "");
        User inviter = byInviteCode(code);
        if (inviter != null) {
            u.inviter = inviter.uid;
        }
        users.put(u.uid, u);
        newToken(u);
        seen(u, req);
        return u;
    }

    String newToken(User u) {
        if (u.tk != null) {
            tokens.remove(u.tk);
        }
        u.tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.tk, u);
        return u.tk;
    }

    /** An invite code is the inviter's uid in hexadecimal (the app sends it so), or in decimal. */
    User byInviteCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        try {
            User u = users.get(String.valueOf(Long.parseLong(code, 16)));
            return u != null ? u : users.get(code);
        } catch (NumberFormatException e) {
            return users.get(code);
        }
    }

    User byAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.email) || account.equals(u.mobile) || account.equals(u.uid)) {
                return u;
            }
        }
        return null;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** Remembers which device the user is on; the offer-wall requests name only the device. */
    void seen(User u, JSONObject req) throws Exception {
        lastActive = u;
        for (String key : new String[] {"imei", "android_id", "mac_address"}) {
            String id = req.optString(key, "");
            if (!id.isEmpty() && !"null".equals(id) && !"0".equals(id)) {
                devices.put(key + ":" + id, u);
            }
        }
    }

    /** The user behind an offer-wall request: by device id, else the one last active here. */
    User byDevice(JSONObject req) throws Exception {
        for (String key : new String[] {"imei", "android_id", "mac_address"}) {
            User u = devices.get(key + ":" + req.optString(key, ""));
            if (u != null) {
                return u;
            }
        }
        return lastActive;
    }

    // ------------------------------------------------------------------ points

    /** Credits points and keeps the record shown on the "my tasks" page. */
    void earn(User u, long amount, String what) {
        if (amount <= 0) {
            return;
        }
        u.dami += amount;
        u.total += amount;
        u.earnings.add(new long[] {now(), amount});
        u.records.add(stamp() + " " + what + " +" + amount);
    }

    boolean spend(User u, long amount, String what) {
        if (u.dami < amount) {
            return false;
        }
        u.dami -= amount;
        u.records.add(stamp() + " " + what + " -" + amount);
        return true;
    }

    long earnedSince(User u, long since) {
        long sum = 0;
        for (long[] e : u.earnings) {
            if (e[0] >= since) {
                sum += e[1];
            }
        }
        return sum;
    }

    long earnedToday(User u) {
        return earnedSince(u, nextRefresh() - 86400000L);
    }

    void count(User u, String kind) {
        String key = today() + ":" + kind;
        u.counts.put(key, countToday(u, kind) + 1);
        u.counts.put("all:" + kind, countAll(u, kind) + 1);
    }

    int countToday(User u, String kind) {
        Integer n = u.counts.get(today() + ":" + kind);
        return n == null ? 0 : n;
    }

    int countAll(User u, String kind) {
        Integer n = u.counts.get("all:" + kind);
        return n == null ? 0 : n;
    }

    void message(User u, String title, String desc) throws Exception {
        JSONObject m = new JSONObject();
        m.put("id", 100000 + u.messages.size() + 1);
        m.put("title", title);
        m.put("description", desc);
        m.put("time", stamp());
        m.put("status", 0);
        u.messages.add(m);
    }

    int newPackLog(User u, String prize) {
        int id = nextPackLog++;
        u.packLogs.put(id, new String[] {prize, null});
        return id;
    }

    // ------------------------------------------------------------------ data look-ups

    JSONObject find(String list, String idKey, long id) throws Exception {
        JSONArray a = data.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optLong(idKey) == id) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject app(long aid) throws Exception {
        return find("apps", "id", aid);
    }

    /** A deep step, of an app's "dps", a yangmao or a finance item. */
    JSONObject deep(long did) throws Exception {
        JSONObject d = find("yangmao", "id", did);
        if (d == null) {
            d = find("finance", "id", did);
        }
        if (d == null) {
            JSONArray apps = data.getJSONArray("apps");
            for (int i = 0; i < apps.length() && d == null; i++) {
                JSONArray dps = apps.getJSONObject(i).optJSONArray("dps");
                for (int j = 0; dps != null && j < dps.length(); j++) {
                    JSONObject x = dps.getJSONObject(j).getJSONObject("deep");
                    if (x.optLong("id") == did) {
                        d = x;
                    }
                }
            }
        }
        return d;
    }

    int trialSec() throws Exception {
        return data.optInt("trial_sec", 180);
    }

    // ------------------------------------------------------------------ per-user views of the data

    /** a_status of an app for the user: 0 to install, 10 checked in today, 20 check-in open, 99 done. */
    int appStatus(User u, JSONObject app) throws Exception {
        Install in = u == null ? null : u.installs.get(app.getLong("id"));
        if (in == null || !in.verified) {
            return 0;
        }
        JSONArray cks = app.optJSONArray("cks");
        int steps = cks == null ? 0 : cks.length();
        if (in.checkins >= steps) {
            return 99;
        }
        return today().equals(in.lastDay) ? 10 : 20;
    }

    /** The app as the wall lists and details show it to the user. */
    JSONObject appView(User u, JSONObject app, String base) throws Exception {
        JSONObject a = new JSONObject(app.toString());
        long aid = app.getLong("id");
        a.put("url", base + "/apk/" + app.getString("package_name") + ".apk");
        a.put("icon", base + app.optString("icon"));
        a.put("a_status", appStatus(u, app));
        Integer done = adDone.get(today() + ":" + aid);
        a.put("today_done", done == null ? 0 : done);
        Install in = u == null ? null : u.installs.get(aid);
        JSONArray cks = a.optJSONArray("cks");
        int total = 0;
        // daward: what the user got for the task so far (trial, check-ins, CPL reward)
        int got = in == null || !in.verified ? 0 : app.optInt("award") + (in.cplClaimed ? app.optInt("eaward") : 0);
        for (int i = 0; cks != null && i < cks.length(); i++) {
            JSONObject step = cks.getJSONObject(i).getJSONObject("ad_step");
            step.put("status", in != null && in.checkins > i ? 1 : 0);
            total += step.optInt("award");
            got += in != null && in.checkins > i ? step.optInt("award") : 0;
            if (in != null && in.verified && in.checkins == i) {
                a.put("award", step.optInt("award")); // a check-in row offers its next check-in's award
            }
        }
        a.put("taward", app.optInt("award") + total + app.optInt("eaward"));
        a.put("app_award", "+" + a.getInt("taward"));
        a.put("daward", got);
        a.put("ecount", "剩余" + (cks == null ? 0 : Math.max(0, cks.length() - (in == null ? 0 : in.checkins))) + "次");
        JSONArray dps = a.optJSONArray("dps");
        for (int i = 0; dps != null && i < dps.length(); i++) {
            JSONObject d = dps.getJSONObject(i).getJSONObject("deep");
            dps.getJSONObject(i).put("deep", deepView(u, d));
        }
        if (app.optInt("cpl") == 1 && app.has("eaward")) {
            // a CPL app's reward (cpl_get) as its step row: claimable once the trial is paid
            int cpl = in == null || !in.verified ? 0 : in.cplClaimed ? 9 : 1;
            a.put("dps", new JSONArray().put(new JSONObject().put("deep", new JSONObject().put("id", aid).put("aid", aid)
                    .put("cpl", 1).put("description", "完成试玩后领取奖励").put("award", app.getInt("eaward")).put("status", cpl))));
        }
        return a;
    }

    /** A deep item with the user's status; a finished screenshot review pays out here. */
    JSONObject deepView(User u, JSONObject d) throws Exception {
        JSONObject v = new JSONObject(d.toString());
        v.remove("new");
        for (String k : new String[] {"icon", "url"}) {
            if (v.optString(k).startsWith("/")) {
                v.put(k, base + v.getString(k));
            }
        }
        Deep st = u == null ? null : u.deeps.get(d.getLong("id"));
        if (st != null && st.status == 2 && now() - st.uploadedAt >= data.optInt("review_sec", 60) * 1000L) {
            st.status = 9;
            earn(u, d.optLong("award"), "任务审核通过：" + d.optString("name"));
            message(u, "审核通过", d.optString("name") + " 已审核通过，奖励" + d.optLong("award") + "大米");
        }
        v.put("status", st == null ? 0 : st.status);
        v.put("reqed", st == null ? 0 : 1);
        return v;
    }

    Deep deepState(User u, long did) {
        Deep st = u.deeps.get(did);
        if (st == null) {
            st = new Deep();
            u.deeps.put(did, st);
        }
        return st;
    }

    /** The check-in card and daily task ("new_ct") as they stand for the user now. */
    JSONObject newCt(User u) throws Exception {
        JSONObject ck = data.getJSONObject("checkin");
        JSONObject ct = new JSONObject();
        boolean checked = u.done.contains("checkin:" + today());
        JSONArray visits = data.getJSONArray("visits");
        ct.put("ttp", now());
        ct.put("checkin_id", ck.getLong("id"));
        ct.put("checkin_title", ck.getString("title"));
        ct.put("checkin_desc", ck.getString("desc"));
        ct.put("checkin_award", ck.getInt("award"));
        ct.put("visits", visits);
        if (!checked) {
            ct.put("cv_type", -1);
            ct.put("cv_state", 1);
        } else {
            int slot = visitSlot();
            int claimedUpTo = 0;
            for (int i = 0; i < visits.length(); i++) {
                if (u.done.contains("visit:" + today() + ":" + visits.getJSONObject(i).getLong("id"))) {
                    claimedUpTo = i + 1;
                }
            }
            boolean open = slot >= 0 && !u.done.contains("visit:" + today() + ":" + visits.getJSONObject(slot).getLong("id"));
            ct.put("cv_type", open ? slot : Math.max(claimedUpTo, slot + 1));
            ct.put("cv_state", open ? 1 : -9);
        }
        ct.put("desc", checked ? "今天已签到，明天再来" : ck.getString("desc"));
        JSONObject t = data.getJSONObject("daily_task");
        int current = dailyProgress(u, t.getInt("task_type"));
        ct.put("task_id", t.getLong("task_id"));
        ct.put("task_type", t.getInt("task_type"));
        ct.put("task_num", t.getInt("task_num"));
        ct.put("current_num", current);
        ct.put("task_title", t.getString("task_title"));
        ct.put("task_desc", t.getString("task_desc"));
        ct.put("task_state", u.done.contains("daily:" + today()) ? -9 : current >= t.getInt("task_num") ? 1 : 0);
        ct.put("tid", t.getLong("task_id"));
        return ct;
    }

    /** Daily task progress: 1 installs, 2 app check-ins, 3 game installs, 4 news read today. */
    int dailyProgress(User u, int type) throws Exception {
        switch (type) {
            case 1: return countToday(u, "installs");
            case 2: return countToday(u, "checkins");
            case 3: return countToday(u, "games");
            default: return countToday(u, "news");
        }
    }

    /** Index of the visit slot open at the server's time, or -1. */
    int visitSlot() throws Exception {
        String hm = new SimpleDateFormat("HH:mm").format(new Date(now()));
        JSONArray visits = data.getJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.getJSONObject(i);
            if (hm.compareTo(v.getString("start")) >= 0 && hm.compareTo(v.getString("end")) < 0) {
                return i;
            }
        }
        return -1;
    }

    /** A share task with the user's done bits and the award left. */
    JSONObject shareView(User u, JSONObject s) throws Exception {
        JSONObject v = new JSONObject(s.toString());
        long id = s.getLong("id");
        Integer bits = u.shares.get(id);
        Long left = u.shareLeft.get(id);
        v.put("done", bits == null ? 0 : bits);
        v.put("maward_left", left == null ? s.optLong("maward_total") : left);
        v.put("cat", 300);
        v.put("pic", base + s.optString("pic"));
        v.put("url", base + s.optString("url"));
        for (String p : new String[] {"weibo", "qq", "weixin", "circle"}) {
            v.put(p + "_title", s.optString("name"));
            v.put(p + "_description", s.optString("content"));
            v.put(p + "_pic", base + s.optString("pic"));
            v.put(p + "_url", base + s.optString("url") + "?from=" + p + "&uk=" + u.uid);
        }
        return v;
    }
}
