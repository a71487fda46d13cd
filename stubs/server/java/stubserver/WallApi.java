/*
 * Stands in for the app's backend: the handlers of the velvilia offer-wall API (/pt/..., /sp/...,
 * /mj/... of velvilia.plat.VelviliaPlat), replying {"isok":true,"data":"<json text>"}. The
 * requests carry no token: the user is found by the device ids the app API saw (State.byDevice).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.State.Deep;
import stubserver.State.Install;
import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.refuse;
import static stubserver.StubServer.warn;
import static stubserver.StubServer.wallOk;
import static stubserver.StubServer.wrap;

final class WallApi {
    private final StubServer s;
    private final State st;

    WallApi(StubServer s) {
        this.s = s;
        this.st = s.state;
    }

    void register() {
        s.route("/pt/v1.1/lt.json", r -> appList(r, 2));
        s.route("/pt/v1.1/game.json", r -> appList(r, 1));
        s.route("/pt/v1.1/ltd.json", r -> appList(r, 0));
        s.route("/pt/v1.1/adl.json", this::appDetail);
        s.route("/pt/v1.0/st.json", this::start);
        s.route("/pt/v1.1/vi.json", r -> wallOk(verify(s, s.wallUser(r), r.data.optLong("aid"), r.data.optInt("st"))));
        s.route("/pt/v1.1/vc.json", r -> wallOk(checkin(s, s.wallUser(r), r.data.optLong("aid"), r.data.optInt("st"))));
        s.route("/pt/cpl_get.json", this::cplGet);
        s.route("/pt/adlp2.json", this::deepDetail);
        s.route("/pt/ymadl.json", this::deepDetail);
        s.route("/pt/deep_req.json", this::deepReq);
        s.route("/pt/ymjoin.json", this::ymJoin);
        s.route("/pt/v1.1/du.json", this::deepUpload);
        s.route("/pt/ymhot.json", r -> deepList(r, "yangmao", 0));
        s.route("/pt/ymnew.json", r -> deepList(r, "yangmao", 1));
        s.route("/pt/ymmy.json", r -> deepList(r, "yangmao", 2));
        s.route("/pt/licaihot.json", r -> deepList(r, "finance", 0));
        s.route("/pt/v1.0/te.json", this::track);
        s.route("/sp/bad_pkgs2.json", r -> wallOk(new JSONObject().put("pkgs", st.data.getJSONArray("bad_pkgs"))));
        s.route("/sp/check.json", this::check);
        s.route("/a/v1.1/h.json", this::appUpload);
        s.route("/mj/points_get_pt.json", r -> wallOk(new JSONObject().put("ps", s.wallUser(r).dami).put("unit", "大米")));
        s.route("/mj/points_spend_pt.json", this::spend);
    }

    private static JSONObject app(StubServer s, long aid) throws Exception {
        JSONObject app = s.state.app(aid);
        if (app == null) {
            throw warn("c107", "该任务已下线");
        }
        return app;
    }

    private static JSONObject adReply(StubServer s, User u, JSONObject app) throws Exception {
        // detail 1: the full ad, as the detail screens show it (Ads.isLoader)
        return new JSONObject().put("ad", new JSONObject().put("ad", s.state.appView(u, app, s.url()).put("detail", 1)));
    }

    /** lt (2 apps), game (1 games), ltd (0: the installed apps with check-ins left). */
    private Object appList(Req r, int cat) throws Exception {
        User u = s.wallUser(r);
        JSONArray apps = st.data.getJSONArray("apps");
        List<JSONObject> out = new ArrayList<JSONObject>();
        boolean checkinOpen = false;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            int status = st.appStatus(u, a);
            if (status == 20) {
                checkinOpen = true;
            }
            if (cat == 0 ? status == 10 || status == 20 : a.getInt("cat") == cat) {
                out.add(st.appView(u, a, s.url()));
            }
        }
        JSONObject d = new JSONObject().put("busy", 0).put("ptads", wrap("ad", out)).put("ptstatus", checkinOpen ? 1 : 0)
                .put("next_refresh", st.nextRefresh());
        if (out.isEmpty() && cat == 0) {
            d.put("msg", "请先去应用列表下载应用");
        }
        return wallOk(d);
    }

    private Object appDetail(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject app = app(s, r.data.optLong("aid"));
        Integer done = st.adDone.get(st.today() + ":" + app.getLong("id"));
        boolean full = st.appStatus(u, app) == 0 && done != null && done >= app.optInt("today_limit", Integer.MAX_VALUE);
        JSONObject d = adReply(s, u, app).put("open", full ? 0 : 1).put("dlg", full ? 2 : 0)
                .put("msg", full ? "今天的名额已抢完，明天再来" : "");
        return wallOk(d);
    }

    /** Download start, of one app or of the guide list's batch (aids). */
    private Object start(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONArray aids = r.data.optJSONArray("aids");
        if (aids == null) {
            aids = new JSONArray().put(r.data.optLong("aid"));
        }
        for (int i = 0; i < aids.length(); i++) {
            JSONObject app = app(s, aids.getLong(i));
            if (st.appStatus(u, app) == 99) {
                return wallOk(new JSONObject().put("open", 0).put("dlg", 2).put("msg", app.getString("ad_name") + "的任务已完成"));
            }
        }
        for (int i = 0; i < aids.length(); i++) {
            install(u, aids.getLong(i));
        }
        return wallOk(new JSONObject().put("open", 1).put("dlg", 0).put("msg", ""));
    }

    private static Install install(User u, long aid) throws Exception {
        Install in = u.installs.get(aid);
        if (in == null) {
            in = new Install();
            u.installs.put(aid, in);
        }
        return in;
    }

    /**
     * The install report: st 1 the install is about to start, 2 the app got installed, 9 the
     * trial time is over — paid once, and only when the trial time has passed since the report.
     */
    static JSONObject verify(StubServer s, User u, long aid, int step) throws Exception {
        State st = s.state;
        JSONObject app = app(s, aid);
        Install in = install(u, aid);
        if (step != 9) {
            if (in.verified) {
                return adReply(s, u, app).put("open", 1).put("dlg", 0).put("msg", "");
            }
            if (step == 1 || in.started == 0) {
                in.started = st.now();
            }
            return adReply(s, u, app).put("open", 1).put("dlg", 0).put("msg", "").put("awarded", 0);
        }
        if (in.verified) {
            throw warn("c108", "该任务已经完成了");
        }
        if (in.started == 0) {
            throw warn("c109", "请先下载安装" + app.getString("ad_name"));
        }
        long left = st.trialSec() - (st.now() - in.started) / 1000;
        if (left > 0) {
            return adReply(s, u, app).put("awarded", 0).put("dlg", 2).put("open", 1)
                    .put("msg", "试玩时间不足，请再试玩" + left + "秒");
        }
        in.verified = true;
        int award = app.getInt("award");
        st.earn(u, award, "试玩" + app.getString("ad_name"));
        st.count(u, "installs");
        if (app.getInt("cat") == 1) {
            st.count(u, "games");
        }
        String key = st.today() + ":" + aid;
        Integer done = st.adDone.get(key);
        st.adDone.put(key, done == null ? 1 : done + 1);
        in.lastDay = st.today();
        String msg = "感谢试玩" + app.getString("ad_name") + "，获得" + award + "大米";
        st.message(u, "任务完成", msg);
        return adReply(s, u, app).put("awarded", award).put("dlg", 2).put("open", 1).put("nopen", 1).put("msg", msg);
    }

    /** The daily check-in of an installed app: st 2 starts the trial, 9 pays once a day after it. */
    static JSONObject checkin(StubServer s, User u, long aid, int step) throws Exception {
        State st = s.state;
        JSONObject app = app(s, aid);
        Install in = u.installs.get(aid);
        int status = st.appStatus(u, app);
        if (in == null || !in.verified) {
            throw warn("c109", "请先完成" + app.getString("ad_name") + "的安装任务");
        }
        if (status == 10) {
            throw warn("c110", "今天已经签到过了，明天再来");
        }
        if (status == 99) {
            throw warn("c108", "签到任务已全部完成");
        }
        if (step != 9) {
            in.checkinStarted = st.now();
            return adReply(s, u, app).put("open", 1).put("dlg", 0).put("msg", "");
        }
        long left = in.checkinStarted == 0 ? st.trialSec() : st.trialSec() - (st.now() - in.checkinStarted) / 1000;
        if (left > 0) {
            return adReply(s, u, app).put("awarded", 0).put("dlg", 2).put("open", 1)
                    .put("msg", "试玩时间不足，请再试玩" + left + "秒");
        }
        int award = app.getJSONArray("cks").getJSONObject(in.checkins).getJSONObject("ad_step").getInt("award");
        in.checkins++;
        in.lastDay = st.today();
        in.checkinStarted = 0;
        st.earn(u, award, "签到" + app.getString("ad_name"));
        st.count(u, "checkins");
        String msg = "签到成功，获得" + award + "大米";
        return adReply(s, u, app).put("awarded", award).put("dlg", 2).put("open", 1).put("nopen", 1).put("msg", msg);
    }

    /** The CPL reward of an installed app (its eaward), once. */
    private Object cplGet(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject app = app(s, r.data.optLong("aid"));
        Install in = u.installs.get(app.getLong("id"));
        if (in == null || !in.verified) {
            throw warn("c109", "请先完成安装试玩");
        }
        if (in.cplClaimed) {
            throw warn("c108", "奖励已经领取过了");
        }
        in.cplClaimed = true;
        int award = app.optInt("eaward");
        st.earn(u, award, "CPL奖励：" + app.getString("ad_name"));
        return wallOk(adReply(s, u, app).put("awarded", award).put("dlg", 2).put("msg", "领取成功，获得" + award + "大米"));
    }

    private JSONObject deep(long did) throws Exception {
        JSONObject d = st.deep(did);
        if (d == null) {
            throw warn("c107", "该任务已下线");
        }
        return d;
    }

    /** detail 1: the full item, as the detail screens show it (Dps.isLoader). */
    private JSONObject deepFull(User u, JSONObject d) throws Exception {
        return st.deepView(u, d).put("detail", 1);
    }

    private Object deepDetail(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject d = deep(r.data.optLong("did"));
        return wallOk(new JSONObject().put("open", 1).put("dlg", 0).put("msg", "")
                .put("dp", new JSONObject().put("deep", deepFull(u, d))));
    }

    /** A deep step of an installed app: screenshot steps are joined, the others paid at once. */
    private Object deepReq(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject d = deep(r.data.optLong("did"));
        JSONObject app = st.app(d.optLong("aid", r.data.optLong("aid")));
        if (app != null && st.appStatus(u, app) == 0) {
            return wallOk(new JSONObject().put("awarded", 0).put("dlg", 1).put("open", 0).put("msg", "请先完成安装试玩任务")
                    .put("dp", new JSONObject().put("deep", deepFull(u, d))));
        }
        Deep ds = st.deepState(u, d.getLong("id"));
        int award = 0;
        if (ds.status == 0) {
            if (d.optInt("upic") > 0) {
                ds.status = 1;
            } else {
                ds.status = 9;
                award = d.optInt("award");
                st.earn(u, award, d.getString("name"));
            }
        }
        return wallOk(new JSONObject().put("awarded", award).put("dlg", 2).put("open", 1)
                .put("msg", award > 0 ? "获得" + award + "大米" : ds.status == 9 ? "任务已完成" : "请按要求完成任务并上传截图")
                .put("dp", new JSONObject().put("deep", deepFull(u, d))));
    }

    private Object ymJoin(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject d = deep(r.data.optLong("did"));
        Deep ds = st.deepState(u, d.getLong("id"));
        if (ds.status == 0) {
            ds.status = 1;
        }
        return wallOk(new JSONObject().put("open", 1).put("msg", "")
                .put("dp", new JSONObject().put("deep", deepFull(u, d))));
    }

    /** Screenshots (files af1, af2...) of a joined deep item: under review until review_sec passed. */
    private Object deepUpload(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONObject d = deep(r.data.optLong("did"));
        Deep ds = st.deepState(u, d.getLong("id"));
        if (r.files.isEmpty()) {
            throw warn("c111", "请选择要上传的截图");
        }
        if (ds.status == 9) {
            throw warn("c108", "该任务已完成");
        }
        if (ds.status == 2) {
            throw warn("c112", "截图正在审核中");
        }
        ds.status = 2;
        ds.uploadedAt = st.now();
        return wallOk(new JSONObject().put("msg", "上传成功，等待审核").put("dlg", 2)
                .put("dp", new JSONObject().put("deep", deepFull(u, d))));
    }

    /** mode 0 all by listorder, 1 the new ones, 2 the user's own (joined). */
    private Object deepList(Req r, String list, int mode) throws Exception {
        User u = s.wallUser(r);
        JSONArray src = st.data.getJSONArray(list);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject d = src.getJSONObject(i);
            if (mode == 1 && !d.optBoolean("new")) {
                continue;
            }
            if (mode == 2 && !u.deeps.containsKey(d.getLong("id"))) {
                continue;
            }
            // the list is a summary: the guide comes with the detail (ymadl / adlp2)
            JSONObject v = st.deepView(u, d);
            v.remove("guide");
            out.add(v);
        }
        if (mode == 1) {
            Collections.reverse(out);
        }
        return wallOk(new JSONObject().put("busy", 0).put("ptdps", wrap("deep", out)).put("next_refresh", st.nextRefresh()));
    }

    private Object track(Req r) throws Exception {
        st.events.add(new JSONObject().put("category", r.data.optString("category"))
                .put("action", r.data.optString("action")).put("tdata", r.data.optString("tdata")));
        return wallOk(new JSONObject().put("ok", 1).put("count", st.events.size()));
    }

    /** The device's installed-app inventory (VelviliaPlat.appUpload, on its own host). */
    private Object appUpload(Req r) throws Exception {
        User u = s.wallUser(r);
        JSONArray list = r.data.optJSONArray("list");
        if (list == null) {
            throw refuse("c113", "数据错误");
        }
        JSONArray pkgs = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            pkgs.put(list.getJSONObject(i).optString("package_name"));
        }
        st.events.add(new JSONObject().put("app_upload", u.uid).put("packages", pkgs));
        return wallOk(new JSONObject().put("count", list.length()));
    }

    /** The anti-cheat verdict (refused when a banned package is installed) and the APK check setting. */
    private Object check(Req r) throws Exception {
        JSONArray bad = r.data.optJSONArray("bad_apps");
        boolean refused = bad != null && bad.length() > 0;
        return wallOk(new JSONObject().put("check", refused ? 0 : 1).put("install_jc", st.data.optInt("install_jc"))
                .put("msg", refused ? "检测到作弊软件" + bad.join("、") + "，请卸载后再使用" : ""));
    }

    private Object spend(Req r) throws Exception {
        User u = s.wallUser(r);
        long ps;
        try {
            ps = Long.parseLong(r.data.optString("ps", "0"));
        } catch (NumberFormatException e) {
            throw refuse("c113", "数量错误");
        }
        if (!st.spend(u, ps, "积分消费")) {
            throw warn("c114", "大米不足");
        }
        return wallOk(new JSONObject().put("ps", u.dami).put("unit", "大米"));
    }
}
