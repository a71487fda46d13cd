/*
 * Stands in for the app's backend: the handlers of the me.ixroza app API (every call of
 * me.ixroza.util.Client), replying {"isok":true,"data":{...}} or a refusal from State.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.ok;
import static stubserver.StubServer.refuse;
import static stubserver.StubServer.warn;
import static stubserver.StubServer.wrap;

/**
 * Serves the app API paths against the shared State: register binds each path to a handler, and
 * each handler reads the request's data or query, reads or changes the user and State (balances,
 * counters, done marks) and replies through ok or throws what refuse or warn build. Most payments
 * follow one pattern: check the condition first, then add a key such as "checkin:<day>" to the
 * user's done marks, and pay only when that add returns true. Checking before marking means a
 * refused early claim does not use up the mark.
 */
final class AppApi {
    /**
     * Used for routing, for resolving the request's user and for the base URL that every relative
     * picture, page and download link is prefixed with.
     */
    private final StubServer s;
    /**
     * Taken from s.state once, in the constructor.
     */
    private final State st;

    AppApi(StubServer s) {
        this.s = s;
        // Reads s.state at construction time, so the StubServer must already hold its State when
        // this object is built.
        this.st = s.state;
    }

    void register() {
        // account
        s.route("/users/v3.1/reg.json", this::reg);
        // Several paths share one handler (awards, aget and kankanStatus each serve two), and the
        // short ones are inline lambdas below.
        s.route("/app/v2.5/activate.json", this::activate);
        s.route("/u/v3.0/pre.json", this::pre);
        s.route("/u/v3.1/login.json", this::login);
        s.route("/u/v3.1/login_p.json", this::loginPassword);
        s.route("/users/v2.5/account.json", this::account);
        s.route("/users/v3.1/account_m.json", this::accountManagement);
        s.route("/users/v3.1/sms_reg.json", this::smsReg);
        s.route("/users/v3.1/sms_check.json", this::smsCheck);
        s.route("/u/chpass2.json", this::forget);
        s.route("/users/verify_a_passwd.json", this::verifyPwd);
        // The dami block reports the balance, today's earnings, the lifetime total and the share
        // total for the request's user.
        s.route("/users/v2.5/dami.json", r -> ok(dami(s.user(r))));
        s.route("/syncs/v1.0/auth_url.json", this::authUrl);
        s.route("/app/v2.5/push.json", this::push);
        s.route("/app/v2.5/report.json", this::report);
        s.route("/app/v1.0/update.json", this::update);
        s.route("/n/v3.1/fetch_notice.json", this::notice);
        // lists
        s.route("/t/v3.4/hot6.json", this::hot);
        s.route("/tasks/checkin_and_task.json", r -> ok(new JSONObject().put("new_ct", st.newCt(s.user(r)))));
        // The game groups and the kankan groups go through the same builder; only the kankan list
        // gets the footer banner.
        s.route("/t/v3.4/gameInstalls4.json", r -> groups(s.user(r), "game_groups", false));
        s.route("/t/v3.4/kankan2.json", r -> groups(s.user(r), "kankan_groups", true));
        // The last argument picks which wall apps become tasks: 2 for apps, 1 for games and 0 for
        // every app.
        s.route("/t/v3.1/appInstalls.json", r -> ok(new JSONObject().put("tks", wrap("task", installTasks(s.user(r), 2)))));
        s.route("/t/v3.4/gameAppList.json", r -> ok(new JSONObject().put("tks", wrap("task", installTasks(s.user(r), 1)))));
        s.route("/t/v3.3/guideInstalls.json", r -> ok(new JSONObject().put("tks", wrap("task", installTasks(s.user(r), 0)))));
        s.route("/t/v3.0/appDetail.json", this::appDetail);
        s.route("/t/v3.1/guide2.json", this::guide);
        s.route("/t/v3.4/share_list2.json", this::shareList);
        s.route("/t/v3.0/share_detail.json", this::shareDetail);
        s.route("/t/share_invite.json", this::shareInvite);
        s.route("/awards/list.json", this::awards);
        s.route("/awards/list2.json", this::awards);
        s.route("/users/get_msg.json", this::messages);
        s.route("/tasks/v3.1/pack_list.json", this::packList);
        s.route("/tasks/v3.1/pack_detail.json", this::packDetail);
        // earning and spending
        s.route("/tasks/v2.6/checkin.json", this::checkin);
        s.route("/awards/aget.json", this::aget);
        s.route("/awards/aget2.json", this::aget);
        s.route("/tasks/v2.5/guide_taskdown2.json", this::guideDone);
        s.route("/tasks/v2.5/share.json", this::share);
        s.route("/tasks/v2.5/share_status.json", this::shareStatus);
        s.route("/tasks/v2.5/vshare.json", this::vshare);
        s.route("/tasks/v2.5/vinstall.json", r -> ok(WallApi.verify(s, s.user(r), r.data.optLong("tid"), 9)));
        s.route("/tasks/v2.5/cinstall.json", r -> ok(WallApi.checkin(s, s.user(r), r.data.optLong("tid"), 9)));
        s.route("/tasks/v2.5/status.json", this::installStatus);
        s.route("/tasks/v2.5/ckwalls.json", this::ckWalls);
        // A pattern route rather than one path: wallPoints takes the wall's name from the last
        // segment of the request path.
        s.route("*points", this::wallPoints);
        s.route("/t/v3.4/get_hongbao.json", this::dailyHongbao);
        s.route("/t/v3.4/get_hongbao2.json", this::inviteHongbao);
        s.route("/t/v3.4/hongbao_get.json", this::hongbaoGet);
        // Replies 1 whenever s.user resolves a user for the request, and 0 otherwise.
        s.route("/t/v3.4/hongbao_open.json", r -> ok(new JSONObject().put("open", s.user(r) != null ? 1 : 0)));
        s.route("/t/v3.4/kankan_open.json", this::kankanStatus);
        s.route("/t/v3.4/kankan_status.json", this::kankanStatus);
        s.route("/tasks/kankan.json", this::kankan);
        s.route("/tasks/view_news2.json", this::viewNews);
        s.route("/tasks/view_video.json", this::viewVideo);
        s.route("/tasks/v3.1/pack_result.json", this::packResult);
        s.route("/tasks/v3.1/update_pack_log.json", this::updatePackLog);
        s.route("/u/v3.1/exch.json", this::exch);
        s.route("/users/bind_weixin.json", this::bindWeixin);
    }

    // ------------------------------------------------------------------ account

    private Object reg(Req r) throws Exception {
        // register builds the user. The reply adds sec, which login later compares before it
        // issues a token.
        User u = st.register(r.data);
        return ok(userData(u).put("sec", u.sec));
    }

    private Object activate(Req r) throws Exception {
        // A request without an imei is counted under the empty string, so all such requests share
        // one counter.
        String imei = r.data.optString("imei", "");
        Integer n = st.activations.get(imei);
        st.activations.put(imei, n == null ? 1 : n + 1);
        // first is 1 only on the first activation seen for an imei; every later call for the same
        // imei gets 0 while the counter keeps rising.
        return ok(new JSONObject().put("open", 1).put("first", n == null ? 1 : 0));
    }

    private Object pre(Req r) throws Exception {
        // The token is the md5 of the user field, the device field and the current time. It is
        // stored in preTokens so that checkPtk can consume it once during login.
        String ptk = State.md5(r.data.optString("u") + ":" + r.data.optString("d") + ":" + st.now());
        st.preTokens.add(ptk);
        return ok(new JSONObject().put("ptk", ptk));
    }

    private Object login(Req r) throws Exception {
        User u = st.users.get(r.data.optString("uid", ""));
        // Both an unknown uid and a wrong sec give the same e02 refusal, and this happens before
        // checkPtk runs, so a failed attempt leaves the pre token unused.
        if (u == null || !u.sec.equals(r.data.optString("sec"))) {
            throw refuse("e02", "账号信息已失效，请重新登录");
        }
        // The order matters: the pre token is checked after the credentials, and only then are a
        // new token issued and the device recorded.
        checkPtk(r);
        st.newToken(u);
        st.seen(u, r.data);
        return ok(userData(u));
    }

    private Object loginPassword(Req r) throws Exception {
        // The account name arrives in the "email" field and is resolved by byAccount.
        User u = st.byAccount(r.data.optString("email", ""));
        if (u == null) {
            throw refuse("e04", "账号不存在");
        }
        // An account that never set a password has a null pass and can't sign in this way. The
        // stored value is compared as sent, with no hashing.
        if (u.pass == null || !u.pass.equals(r.data.optString("pass"))) {
            throw refuse("e03", "密码错误");
        }
        checkPtk(r);
        st.newToken(u);
        st.seen(u, r.data);
        // Unlike login, the reply carries sec, because a password sign-in is how a client without
        // a stored sec obtains one.
        return ok(userData(u).put("sec", u.sec));
    }

    private void checkPtk(Req r) throws Exception {
        // An absent or empty ptk skips the check. A non-empty one must be found in preTokens and
        // is removed there, so each pre token allows one login, and a second use is refused with
        // e06.
        String ptk = r.data.optString("ptk", "");
        if (!ptk.isEmpty() && !st.preTokens.remove(ptk)) {
            throw refuse("e06", "登录请求已过期，请重试");
        }
    }

    private JSONObject userData(User u) throws Exception {
        // Null e-mail and mobile are sent as "". pass only tells whether a password is set, never
        // its value. admin and registered are fixed, and ttp is the server's current time.
        return new JSONObject().put("uid", u.uid).put("tk", u.tk).put("nick", u.nick)
                .put("email", u.email == null ? "" : u.email).put("mobile", u.mobile == null ? "" : u.mobile)
                .put("gender", u.gender).put("birthday", u.birthday).put("pass", u.pass != null)
                .put("tsina", u.tsina).put("tqq", u.tqq).put("admin", false).put("registered", true)
                .put("ttp", st.now()).put("dami", u.dami).put("ndami", st.earnedToday(u)).put("total_dami", u.total);
    }

    private JSONObject dami(User u) throws Exception {
        return new JSONObject().put("dami", u.dami).put("ndami", st.earnedToday(u))
                .put("total_dami", u.total).put("st_dami", u.shareTotal);
    }

    /** The e-mail account task (cat 6): sets e-mail, nick and password, paid once. */
    private Object account(Req r) throws Exception {
        // Another user already holding this e-mail is refused with e07; the same user sending
        // their own address again passes.
        User u = s.user(r);
        String email = r.data.optString("email", "");
        User other = st.byAccount(email);
        if (other != null && other != u) {
            throw warn("e07", "该邮箱已被注册");
        }
        u.email = email;
        // nick and pass keep their old values when the request lacks them. The e-mail is always
        // overwritten with the value sent.
        u.nick = r.data.optString("nick", u.nick);
        if (r.data.has("pass")) {
            u.pass = r.data.getString("pass");
        }
        JSONObject task = taskById(r.data.optLong("tid"));
        int award = 0;
        // The award is paid at most once per task id, through the "account:<id>" mark. For
        // example, with a task whose maward is 50, the first call replies mawarded 50 and later
        // calls reply 0 with the "saved" message. An unknown tid pays nothing and returns an empty
        // task.
        if (task != null && u.done.add("account:" + task.getLong("id"))) {
            award = task.optInt("maward");
            st.earn(u, award, task.optString("name"));
        }
        return ok(new JSONObject().put("mawarded", award).put("msg", award > 0 ? "注册成功，获得" + award + "大米" : "账号信息已保存")
                .put("tasks", new JSONObject().put("task", task == null ? new JSONObject() : taskView(u, task))));
    }

    private Object accountManagement(Req r) throws Exception {
        User u = s.user(r);
        // Each field falls back to its current value when the request leaves it out, so a partial
        // form changes only what it sends.
        u.nick = r.data.optString("nick", u.nick);
        u.gender = r.data.optInt("gender", u.gender);
        u.birthday = r.data.optString("birthday", u.birthday);
        return ok(new JSONObject().put("msg", "个人信息保存成功").put("nick", u.nick).put("gender", u.gender).put("birthday", u.birthday));
    }

    /** Sends an SMS code: type 2 resets the password of the phone's account, type 4 binds the phone. */
    private Object smsReg(Req r) throws Exception {
        // Spaces are removed before the check, so "138 0013 8000" becomes an eleven-digit number
        // starting with 1 and passes.
        String mobile = r.data.optString("spmobile", "").replace(" ", "");
        if (!mobile.matches("1\\d{10}")) {
            throw warn("e08", "请填写正确的手机号码");
        }
        int type = r.data.optInt("type");
        User owner = st.byMobile(mobile);
        // Type 2 needs an existing owner of the number and type 4 needs the number to be free. Any
        // other type sends a code with neither check.
        if (type == 2 && owner == null) {
            throw warn("e10", "该手机号未绑定账号");
        }
        if (type == 4 && owner != null) {
            throw warn("e11", "该手机号已绑定其他账号");
        }
        // The code always has six digits, zero-padded: a draw of 4217 gives "004217". Sending
        // again for the same number replaces the earlier code.
        String code = String.format("%06d", st.random.nextInt(1000000));
        st.smsCodes.put(mobile, code);
        return ok(new JSONObject().put("open", 1).put("dlg", 2).put("msg", "验证码已发送至" + mobile));
    }

    private Object smsCheck(Req r) throws Exception {
        String mobile = r.data.optString("spmobile", "").replace(" ", "");
        String code = st.smsCodes.get(mobile);
        // The stored code is compared with the trimmed verifyCode. A number with no code sent
        // gives the same e05 as a wrong code.
        if (code == null || !code.equals(r.data.optString("verifyCode").trim())) {
            throw warn("e05", "验证码错误");
        }
        String pass = r.data.optString("pass");
        User u;
        // Type 2 resets the password of the account that owns the number. Any other type binds the
        // number to the signed-in user and sets the password sent.
        if (r.data.optInt("type") == 2) {
            u = st.byMobile(mobile);
            if (u == null) {
                throw warn("e10", "该手机号未绑定账号");
            }
            u.pass = pass;
        } else {
            u = s.user(r);
            // When field2 is true, a user who already has a password must send that same password.
            // Without field2, or with no password set yet, the password is replaced unchecked.
            if (r.data.optBoolean("field2")) {
                if (u.pass != null && !u.pass.equals(pass)) {
                    throw warn("e03", "密码错误");
                }
            }
            u.pass = pass;
            u.mobile = mobile;
        }
        // The code is removed only after every check has passed, so a refusal leaves it usable and
        // a success makes it single-use.
        st.smsCodes.remove(mobile);
        // A fresh sec is generated on every success, so the old sec fails at login from then on;
        // the client has to keep the one in this reply.
        u.sec = java.util.UUID.randomUUID().toString().replace("-", "");
        return ok(new JSONObject().put("open", 1).put("dlg", 2).put("sec", u.sec)
                .put("msg", r.data.optInt("type") == 2 ? "密码已重置" : "手机绑定成功"));
    }

    private Object forget(Req r) throws Exception {
        String email = r.data.optString("email", "");
        User u = st.byAccount(email);
        // The user found must hold exactly this e-mail; otherwise the reply is e04.
        if (u == null || !email.equals(u.email)) {
            throw warn("e04", "该邮箱未注册");
        }
        // An eight-digit temporary password, zero-padded: a draw of 123 gives "00000123".
        String temp = String.format("%08d", st.random.nextInt(100000000));
        // The account stores the md5 of the temporary password while the mail log holds the plain
        // digits. loginPassword compares the stored value as sent, so it succeeds only with the
        // digest. verifyPwd accepts either form.
        u.pass = State.md5(temp);
        st.mails.add(email + " 新密码：" + temp);
        return ok(new JSONObject().put("open", 1).put("dlg", 1).put("msg", "新密码已发送到" + email));
    }

    private Object verifyPwd(Req r) throws Exception {
        User u = s.user(r);
        String form = r.data.optString("form", "");
        // Accepts the form value either as stored or as its md5 digest. A user without a password
        // always fails.
        if (u.pass == null || !(u.pass.equals(form) || u.pass.equals(State.md5(form)))) {
            throw warn("e03", "密码错误，请重新验证");
        }
        // Records the verification time. packResult requires it to be non-zero for packs marked
        // need_verify.
        u.verifiedAt = st.now();
        return ok(new JSONObject().put("msg", "验证成功"));
    }

    private Object authUrl(Req r) throws Exception {
        User u = s.user(r);
        // Replies with a bare URL string rather than an object; it carries the query's type and
        // the user's token.
        return ok(s.url() + "/syncs/v1.0/auth_page?type=" + r.q("type") + "&tk=" + u.tk);
    }

    /** A signed-in poll gets the first system message not yet pushed to the user, as a notice. */
    private Object push(Req r) throws Exception {
        // The token comes from the query string, not from the data. An unknown token still logs
        // the event, with an empty uid.
        User u = st.tokens.get(r.q("tk"));
        st.events.add(new JSONObject().put("push", u == null ? "" : u.uid).put("imei", r.data.optString("imei")));
        JSONObject reply = new JSONObject().put("ok", 1);
        JSONArray m = st.data.getJSONArray("messages");
        // The u != null test in the loop condition means an unknown token never gets a message,
        // only ok 1.
        for (int i = 0; u != null && i < m.length(); i++) {
            JSONObject v = m.getJSONObject(i);
            // The first system message whose "push:<id>" mark is new is sent and the loop stops,
            // so each poll delivers at most one message, in list order. With messages 1 and 2, the
            // first poll gets 1, the second gets 2, and the third gets only ok 1.
            if (u.done.add("push:" + v.getLong("id"))) {
                reply.put("id", v.getLong("id")).put("title", v.getString("title")).put("content", v.getString("description"));
                // A message with a task attached passes it on as a JSON string in actionJson.
                if (v.has("task")) {
                    reply.put("actionJson", v.getJSONObject("task").toString());
                }
                break;
            }
        }
        return ok(reply);
    }

    private Object report(Req r) throws Exception {
        // The data is kept as it arrived. count is the number of reports from all users together.
        st.reports.add(r.data);
        return ok(new JSONObject().put("ok", 1).put("count", st.reports.size()));
    }

    /** "No update" unless data's version is newer than the app's. */
    private Object update(Req r) throws Exception {
        JSONObject up = st.data.getJSONObject("update");
        // The data's version is compared with the app's version from the query; only a strictly
        // newer one gives the details and the download URL.
        boolean isnew = newer(up.getString("ver"), r.q("ver"));
        JSONObject d = new JSONObject().put("isnew", isnew);
        if (isnew) {
            d.put("ver", up.getString("ver")).put("desc", up.getString("desc")).put("must", up.optBoolean("must"))
                    .put("url", s.url() + "/apk/me.ixroza.apk");
        }
        return ok(d);
    }

    static boolean newer(String a, String b) {
        // An empty b gives no parts, so it counts as all zeros and any version with a non-zero
        // part is newer.
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, and every non-digit becomes the digit 0 before parsing.
            // So "1.2b" compares as 1 then 20, and "2.0" equals "2".
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            // The first differing part decides: "1.10" against "1.9" compares 10 with 9 and is
            // newer.
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private Object notice(Req r) throws Exception {
        JSONObject n = st.data.getJSONObject("notice");
        // Any difference from the client's version counts as new, not only a higher one. A request
        // without a version compares as "".
        boolean isNew = !n.getString("version").equals(r.data.optString("version", ""));
        return ok(new JSONObject().put("is_new", isNew).put("version", n.getString("version"))
                .put("title", n.getString("title")).put("content", n.getString("content")));
    }

    // ------------------------------------------------------------------ lists

    private JSONObject taskById(long id) throws Exception {
        // The search goes through the four task lists, then the promo and invite tasks, then every
        // kankan group. The first match wins, so a duplicated id resolves to the earliest place.
        // Share tasks, packs and wall apps are not searched.
        for (String list : new String[] {"hot_tasks", "guide_tasks", "cks_tasks", "more_tasks"}) {
            JSONObject t = st.find(list, "id", id);
            if (t != null) {
                return t;
            }
        }
        for (String k : new String[] {"promo_task", "invite_task"}) {
            if (st.data.getJSONObject(k).getLong("id") == id) {
                return st.data.getJSONObject(k);
            }
        }
        JSONArray groups = st.data.getJSONArray("kankan_groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray ts = groups.getJSONObject(i).getJSONArray("tasks");
            for (int j = 0; j < ts.length(); j++) {
                if (ts.getJSONObject(j).getLong("id") == id) {
                    return ts.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** A task as the lists show it to the user: install status, field2 as text. */
    JSONObject taskView(User u, JSONObject t) throws Exception {
        // A deep copy through the JSON text, so the changes below never reach the shared data.
        JSONObject v = new JSONObject(t.toString());
        JSONObject app = st.app(t.getLong("id"));
        int cat = t.optInt("cat");
        // Only install tasks (cat 3 and 45) whose id is also a wall app get that app's install
        // status and size.
        if (app != null && (cat == 3 || cat == 45)) {
            v.put("a_status", st.appStatus(u, app));
            v.put("size", app.optString("size"));
        }
        if (cat == 5) {
            JSONObject f2 = v.getJSONObject("field2");
            // The check-in task's field2 reports 99 once today's "checkin:<day>" mark exists, and
            // 10 otherwise.
            f2.put("check_status", u.done.contains("checkin:" + st.today()) ? 99 : 10);
            if (u.done.contains("offer:sqzone")) {
                f2.put("sqzone", true);
            }
            for (String k : new String[] {"content_url", "imageUrl", "siteUrl"}) {
                // The three paths are made absolute first; the token below is then appended to the
                // absolute content_url.
                f2.put(k, s.url() + f2.getString(k));
            }
            // the check-in page is the user's own: signed with the token
            f2.put("content_url", f2.getString("content_url") + "?tk=" + u.tk);
            // field2 is sent as a JSON string, not as a nested object.
            v.put("field2", f2.toString());
        }
        if (cat == 1) {
            // The invite task's page and its field2 link carry the user's uid as uk.
            v.put("url", s.url() + t.getString("url") + "?uk=" + u.uid);
            v.put("field1", s.url() + t.getString("field1"));
            v.put("field2", s.url() + t.getString("field2") + "?uk=" + u.uid);
        }
        if (t.has("config")) {
            // Tasks with a config send it, as the user's state, as the field2 string. kankan_open
            // is 1 and the seconds are 0 once the countdown has ended. This block runs after the
            // cat 5 and cat 1 ones, so it overwrites their field2.
            JSONObject c = hongbaoState(u, t);
            long left = kankanLeft(u, t);
            c.put("kankan_open", left == 0 ? 1 : 0).put("kankan_open_sec", left);
            v.remove("config");
            v.put("field2", c.toString());
        }
        // Any remaining url or pic starting with "/" gets the base URL. Values that are already
        // absolute stay as they are.
        if (v.has("url") && v.getString("url").startsWith("/")) {
            v.put("url", s.url() + v.getString("url"));
        }
        if (v.has("pic") && v.getString("pic").startsWith("/")) {
            v.put("pic", s.url() + v.getString("pic"));
        }
        // need is not sent to the app.
        v.remove("need");
        return v;
    }

    private JSONArray banners() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray b = st.data.getJSONArray("banners");
        for (int i = 0; i < b.length(); i++) {
            // Each banner is wrapped in an object under banner_ad, which is how the lists carry
            // them.
            out.put(new JSONObject().put("banner_ad", banner(b.getJSONObject(i))));
        }
        return out;
    }

    private JSONObject banner(JSONObject b) throws Exception {
        JSONObject v = new JSONObject(b.toString());
        // pic is always made absolute, while path is only made absolute for type 0 banners; other
        // types keep path as it stands.
        v.put("pic", s.url() + b.getString("pic"));
        if (b.getInt("type") == 0) {
            v.put("path", s.url() + b.getString("path"));
        }
        return v;
    }

    private Object hot(Req r) throws Exception {
        User u = s.user(r);
        List<JSONObject> tks = new ArrayList<JSONObject>();
        // The task order is the promo task, then the invite task, then the hot tasks.
        tks.add(taskView(u, st.data.getJSONObject("promo_task")));
        tks.add(taskView(u, st.data.getJSONObject("invite_task")));
        JSONArray hot = st.data.getJSONArray("hot_tasks");
        for (int i = 0; i < hot.length(); i++) {
            tks.add(taskView(u, hot.getJSONObject(i)));
        }
        List<JSONObject> cks = new ArrayList<JSONObject>();
        JSONArray ck = st.data.getJSONArray("cks_tasks");
        for (int i = 0; i < ck.length(); i++) {
            JSONObject app = st.app(ck.getJSONObject(i).getLong("id"));
            int status = st.appStatus(u, app);
            // A check-in install task is listed only while the user's status for its app is 20 or
            // 10.
            if (status == 20 || status == 10) {
                cks.add(taskView(u, ck.getJSONObject(i)));
            }
        }
        // A new user is one whose registration falls on today's date, in the yyyyMMdd form of the
        // default time zone. The comparison only matches if st.today() uses that same form.
        boolean newUser = st.today().equals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(u.regAt)));
        return ok(new JSONObject().put("busy", 0).put("tks", wrap("task", tks)).put("ads", banners())
                .put("cks", wrap("task", cks)).put("new_ct", st.newCt(u)).put("is_new", newUser ? 1 : 0)
                .put("hongbao", hongbaoDay(u) > 0 && !u.done.contains("hongbao:" + st.today()) ? 1 : 0)
                .put("day", hongbaoDay(u))
                .put("hongbao_invite", newUser && u.inviter == null && !u.done.contains("invite_hongbao") ? 1 : 0)
                // 1: the app asks for the inviter's code (its package's m.txt code, else typed)
                .put("hongbao_invite_code", 1)
                .put("next_refresh", st.nextRefresh()).put("dsdk", st.data.getJSONArray("dsdk")));
    }

    /** The day number of the red-packet week since registration, 0 after it. */
    private int hongbaoDay(User u) throws Exception {
        // Whole days since registration, plus one: 30 hours after registering, 30/24 floors to 1,
        // which gives day 2. The first 24 hours are day 1.
        int day = (int) ((st.now() - u.regAt) / 86400000L) + 1;
        // Past the configured number of days the result is 0; with days = 7, a user 8 days in gets
        // day 9 and therefore 0.
        return day <= st.data.getJSONObject("hongbao").getInt("days") ? day : 0;
    }

    private Object groups(User u, String key, boolean footer) throws Exception {
        JSONArray groups = st.data.getJSONArray(key);
        JSONArray tks = new JSONArray();
        JSONArray titles = new JSONArray();
        // tks[i] and titles[i] are built together, so each group's task list and its title share
        // an index.
        for (int i = 0; i < groups.length(); i++) {
            List<JSONObject> ts = new ArrayList<JSONObject>();
            JSONArray src = groups.getJSONObject(i).getJSONArray("tasks");
            for (int j = 0; j < src.length(); j++) {
                ts.add(taskView(u, src.getJSONObject(j)));
            }
            tks.put(wrap("task", ts));
            titles.put(groups.getJSONObject(i).getString("title"));
        }
        JSONObject d = new JSONObject().put("tks", tks).put("titles", titles).put("ads", banners())
                .put("next_refresh", st.nextRefresh());
        if (footer) {
            // The footer banner is a fixed value, not taken from the data.
            d.put("footer_banner", new JSONObject().put("kankan_adtype", 2).put("kankan_ifly_adunitid", "footer"));
        }
        return ok(d);
    }

    /** Install tasks made from the wall's apps: 1 games, 2 apps, 0 both. */
    private List<JSONObject> installTasks(User u, int cat) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray apps = st.data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            // Any cat matches when cat is 0, so apps of other categories appear only in that list.
            if (cat == 0 || a.getInt("cat") == cat) {
                out.add(new JSONObject().put("id", a.getLong("id")).put("name", a.getString("ad_name"))
                        .put("description", a.optString("description")).put("cat", a.getInt("cat") == 1 ? 45 : 3)
                        .put("maward", a.optInt("award")).put("pic", s.url() + a.optString("icon"))
                        .put("field1", a.getString("package_name")).put("size", a.optString("size"))
                        .put("listorder", a.optInt("listorder")).put("a_status", st.appStatus(u, a)));
            }
        }
        return out;
    }

    private Object appDetail(Req r) throws Exception {
        User u = s.user(r);
        JSONObject t = taskById(r.data.optLong("tid"));
        // An unknown tid is refused with e12.
        if (t == null) {
            throw warn("e12", "任务不存在");
        }
        return ok(new JSONObject().put("task", taskView(u, t)));
    }

    private Object guide(Req r) throws Exception {
        User u = s.user(r);
        JSONArray g = st.data.getJSONArray("guide_tasks");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < g.length(); i++) {
            JSONObject t = taskView(u, g.getJSONObject(i));
            long id = t.getLong("id");
            int cat = t.getInt("cat");
            // The cat 23 row lists every wall app as an ad and counts the apps whose status is
            // non-zero. It shows as done at 3 or more: with 5 apps of which 2 are non-zero, both
            // statuses are 0. It is not stored in the done marks.
            if (cat == 23) {
                List<JSONObject> ptads = new ArrayList<JSONObject>();
                JSONArray apps = st.data.getJSONArray("apps");
                int verified = 0;
                for (int j = 0; j < apps.length(); j++) {
                    ptads.add(st.appView(u, apps.getJSONObject(j), s.url()));
                    if (st.appStatus(u, apps.getJSONObject(j)) != 0) {
                        verified++;
                    }
                }
                t.put("ptads", wrap("ad", ptads));
                t.put("a_status", verified >= 3 ? 99 : 0);
                t.put("d_status", verified >= 3 ? 1 : 0);
            } else {
                // Other rows are done when their "guide:<id>" mark exists. An undone row that
                // guideLocked holds back gets d_status 2, otherwise 0.
                t.put("a_status", u.done.contains("guide:" + id) ? 99 : 0);
                t.put("d_status", u.done.contains("guide:" + id) ? 1 : guideLocked(u, t) ? 2 : 0);
            }
            out.add(t);
        }
        return ok(wrap("task", out));
    }

    /** A guide row the user can't take yet: the award (cat 111) and the draw (cat 204, need_done_count) wait for other guide tasks. */
    private boolean guideLocked(User u, JSONObject t) throws Exception {
        int done = 0;
        JSONArray g = st.data.getJSONArray("guide_tasks");
        for (int i = 0; i < g.length(); i++) {
            if (u.done.contains("guide:" + g.getJSONObject(i).getLong("id"))) {
                done++;
            }
        }
        // The award row (cat 111) unlocks after one guide task or one install, the same condition
        // that aget checks before paying a guide task.
        if (t.getInt("cat") == 111) {
            return done < 1 && st.countAll(u, "installs") < 1;
        }
        // A draw row stays locked while fewer guide tasks than need_done_count are done: with 3
        // needed and 2 done it is locked. A missing count reads as 0, and every other category is
        // never locked.
        return t.getInt("cat") == 204 && done < t.optInt("need_done_count");
    }

    private Object shareList(Req r) throws Exception {
        User u = s.user(r);
        JSONArray src = st.data.getJSONArray("share_tasks");
        JSONArray tasks = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            // Every share task goes through shareView for this user's state.
            tasks.put(st.shareView(u, src.getJSONObject(i)));
        }
        return ok(new JSONObject().put("share_tasks", tasks).put("ads", banners()));
    }

    private JSONObject shareTask(long id) throws Exception {
        // Share tasks are looked up only in share_tasks, not through taskById; an unknown id is
        // refused with e13.
        JSONObject t = st.find("share_tasks", "id", id);
        if (t == null) {
            throw warn("e13", "分享任务不存在");
        }
        return t;
    }

    private Object shareDetail(Req r) throws Exception {
        User u = s.user(r);
        return ok(new JSONObject().put("share_task", st.shareView(u, shareTask(r.data.optLong("tid")))));
    }

    private Object shareInvite(Req r) throws Exception {
        User u = s.user(r);
        // A copy, so the shared invite entry is never changed.
        JSONObject inv = new JSONObject(st.data.getJSONObject("share_invite").toString());
        String link = s.url() + "/v2/invite?uk=" + u.uid;
        // The picture is made absolute before the loop below copies it into every platform's
        // fields.
        inv.put("url", link).put("pic", s.url() + inv.getString("pic"));
        for (String p : new String[] {"weibo", "qq", "weixin", "circle"}) {
            // All four platforms get the same title, description, picture and the user's own
            // invite link.
            inv.put(p + "_title", inv.getString("name")).put(p + "_description", inv.getString("content"))
                    .put(p + "_pic", inv.getString("pic")).put(p + "_url", link);
        }
        return ok(new JSONObject().put("share_invite", inv).put("eurl", link));
    }

    /** The award list: status 1 claimable, 0 not yet reached, -9 claimed. */
    private Object awards(Req r) throws Exception {
        User u = s.user(r);
        JSONArray src = st.data.getJSONArray("awards");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = src.getJSONObject(i);
            // have is the user's total for the counter that the award's need names.
            int have = st.countAll(u, a.getString("need"));
            // cnum is capped at count, so count 5 with 7 reached shows cnum 5 and status 1.
            out.add(new JSONObject().put("id", a.getLong("id")).put("name", a.getString("name"))
                    .put("desc", a.getString("desc")).put("award", a.getInt("award"))
                    .put("cnum", Math.min(have, a.getInt("count"))).put("snum", a.getInt("count"))
                    .put("status", u.done.contains("award:" + a.getLong("id")) ? -9 : have >= a.getInt("count") ? 1 : 0));
        }
        return ok(new JSONObject().put("aws", wrap("aw", out)).put("adtype", "gdt"));
    }

    private Object messages(Req r) throws Exception {
        User u = s.user(r);
        List<JSONObject> out = new ArrayList<JSONObject>();
        // msg_type 1 lists the user's own messages in reverse list order. Any other type lists the
        // system messages.
        if (r.data.optInt("msg_type") == 1) {
            for (int i = u.messages.size() - 1; i >= 0; i--) {
                out.add(u.messages.get(i));
            }
        } else {
            JSONArray m = st.data.getJSONArray("messages");
            for (int i = 0; i < m.length(); i++) {
                // System messages are copied so that making their banner absolute leaves the
                // shared data unchanged.
                JSONObject v = new JSONObject(m.getJSONObject(i).toString());
                if (v.has("banner_ad")) {
                    v.put("banner_ad", banner(v.getJSONObject("banner_ad")));
                }
                out.add(v);
            }
        }
        return ok(new JSONObject().put("msgs", wrap("message", out)).put("next_refresh", st.nextRefresh()));
    }

    private JSONObject pack(int pid) throws Exception {
        // An unknown pid is refused with e14.
        JSONObject p = st.find("packs", "pack_id", pid);
        if (p == null) {
            throw warn("e14", "抽奖活动不存在");
        }
        return p;
    }

    private static JSONObject packInfo(JSONObject p) throws Exception {
        // A new object each time, so callers can add fields to it without touching the pack in the
        // data.
        return new JSONObject().put("pack_id", p.getInt("pack_id")).put("title", p.getString("title"))
                .put("mcost", p.getLong("mcost")).put("rule", p.getString("rule")).put("msg", p.getString("msg"));
    }

    private Object packList(Req r) throws Exception {
        s.user(r);
        JSONArray packs = st.data.getJSONArray("packs");
        JSONArray out = new JSONArray();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            // desc repeats the rule, and the icon path is built from the pack id.
            out.put(new JSONObject().put("pack", packInfo(p).put("desc", p.getString("rule"))
                    .put("icon", s.url() + "/static/pack" + p.getInt("pack_id") + ".png")));
        }
        return ok(out);
    }

    private Object packDetail(Req r) throws Exception {
        s.user(r);
        JSONObject p = pack(r.data.optInt("pid"));
        JSONArray items = p.getJSONArray("items");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            out.add(new JSONObject().put("pack_item_id", it.getInt("pack_item_id")).put("title", it.getString("title"))
                    .put("icon", s.url() + "/static/prize" + it.getInt("pack_item_id") + ".png"));
        }
        // The pack info is nested twice under "pack".
        return ok(new JSONObject().put("pack", new JSONObject().put("pack", packInfo(p)))
                .put("pack_items", wrap("pack_item", out)).put("next_refresh", st.nextRefresh()));
    }

    // ------------------------------------------------------------------ earning and spending

    /** The daily check-in (share or QZone): once a day. */
    private Object checkin(Req r) throws Exception {
        User u = s.user(r);
        // The "checkin:<day>" mark allows one check-in a day; a second one is refused with e21 and
        // pays nothing.
        if (!u.done.add("checkin:" + st.today())) {
            throw warn("e21", "今天已经签到过了，明天再来");
        }
        int award = st.data.getJSONObject("checkin").getInt("award");
        st.earn(u, award, "每日签到");
        // The checkins counter feeds both the jdata below and any award whose need is checkins.
        st.count(u, "checkins");
        JSONObject ct = st.newCt(u);
        ct.put("desc", "签到成功，明天继续");
        return ok(new JSONObject().put("mawarded", award).put("dlg", 2).put("msg", "签到成功，获得" + award + "大米")
                .put("jdata", new JSONObject().put("check_status", 99).put("checkins", st.countAll(u, "checkins")).toString())
                .put("new_ct", ct).put("task", new JSONObject().put("task", taskView(u, st.data.getJSONObject("promo_task")))));
    }

    /** Claims: aget_pos 1 a visit slot, 2 the daily task or a guide award task, -1 an award of the list. */
    private Object aget(Req r) throws Exception {
        User u = s.user(r);
        long awid = r.data.optLong("awid");
        int pos = r.data.optInt("aget_pos");
        int award;
        String what;
        JSONObject reply = new JSONObject();
        if (pos == 1) {
            JSONObject v = st.find("visits", "id", awid);
            JSONArray visits = st.data.getJSONArray("visits");
            int slot = st.visitSlot();
            // A visit is paid only while the current slot holds that visit's id. A negative slot,
            // an unknown id or another slot's visit all give e22.
            if (v == null || slot < 0 || visits.getJSONObject(slot).getLong("id") != awid) {
                throw warn("e22", "未到领取时间");
            }
            // One claim per visit per day, through a key holding both the date and the visit id.
            if (!u.done.add("visit:" + st.today() + ":" + awid)) {
                throw warn("e23", "已经领取过了");
            }
            award = v.getInt("award");
            what = v.getString("title");
            reply.put("new_ct", st.newCt(u));
        } else if (pos == 2 && awid == st.data.getJSONObject("daily_task").getLong("task_id")) {
            JSONObject t = st.data.getJSONObject("daily_task");
            // Progress is checked before the day's mark is added, so an early claim leaves the
            // claim open for later.
            if (st.dailyProgress(u, t.getInt("task_type")) < t.getInt("task_num")) {
                throw warn("e24", "任务还没有完成");
            }
            if (!u.done.add("daily:" + st.today())) {
                throw warn("e23", "已经领取过了");
            }
            award = t.getInt("award");
            what = t.getString("task_title");
            reply.put("new_ct", st.newCt(u));
        } else if (pos == 2) {
            JSONObject t = st.find("guide_tasks", "id", awid);
            if (t == null) {
                throw warn("e12", "任务不存在");
            }
            int doneGuides = 0;
            JSONArray g = st.data.getJSONArray("guide_tasks");
            for (int i = 0; i < g.length(); i++) {
                if (u.done.contains("guide:" + g.getJSONObject(i).getLong("id"))) {
                    doneGuides++;
                }
            }
            // The same unlock rule as the cat 111 row in guideLocked: at least one guide task done
            // or one install.
            if (doneGuides < 1 && st.countAll(u, "installs") < 1) {
                throw warn("e24", "请先完成其他新手任务");
            }
            // The "guide:<id>" mark is shared with guideDone, so a guide task is paid once,
            // whichever path pays it.
            if (!u.done.add("guide:" + awid)) {
                throw warn("e23", "已经领取过了");
            }
            award = t.getInt("maward");
            what = t.getString("name");
            reply.put("new_ct", st.newCt(u));
        } else {
            // Every position other than 1 and 2, including -1 and 0, claims from the award list.
            JSONObject a = st.find("awards", "id", awid);
            if (a == null) {
                throw warn("e12", "奖励不存在");
            }
            if (st.countAll(u, a.getString("need")) < a.getInt("count")) {
                throw warn("e24", "还没有达到领取条件");
            }
            if (!u.done.add("award:" + awid)) {
                throw warn("e23", "已经领取过了");
            }
            award = a.getInt("award");
            what = a.getString("name");
        }
        // Every branch that got this far pays and leaves a message. Only the first three add
        // new_ct to the reply.
        st.earn(u, award, what);
        st.message(u, "领取奖励", what + "，获得" + award + "大米");
        return ok(reply.put("mawarded", award).put("dlg", 2).put("msg", "领取成功，获得" + award + "大米"));
    }

    /** Guide tasks done in the app (rating, quans): paid once. */
    private Object guideDone(Req r) throws Exception {
        User u = s.user(r);
        long tid = r.data.optLong("tid");
        JSONObject t = st.find("guide_tasks", "id", tid);
        if (t == null) {
            throw warn("e12", "任务不存在");
        }
        int award = 0;
        // Pays once per task, but every call replies success, with 0 and the "no award" message on
        // repeats.
        if (u.done.add("guide:" + tid)) {
            award = t.optInt("maward");
            st.earn(u, award, t.getString("name"));
        }
        // The returned view is forced to the done state, and it is sent under both tasks and task.
        JSONObject tv = taskView(u, t).put("a_status", 99).put("d_status", 1);
        return ok(new JSONObject().put("mawarded", award).put("msg", award > 0 ? "任务完成, 赚得大米" + award : "任务完成, 无大米奖励")
                .put("tasks", new JSONObject().put("task", tv)).put("task", new JSONObject().put("task", tv)));
    }

    /** The legacy share task (Sina/QQ): once a day per task. */
    private Object share(Req r) throws Exception {
        User u = s.user(r);
        // The task comes from taskById, so any task kind found there can be shared through this
        // path.
        JSONObject t = taskById(r.data.optLong("tid"));
        if (t == null) {
            throw warn("e12", "任务不存在");
        }
        // One payment per task per day.
        if (!u.done.add("share:" + st.today() + ":" + t.getLong("id"))) {
            throw warn("e23", "今天已经分享过了");
        }
        int award = t.optInt("maward");
        st.earn(u, award, "分享：" + t.getString("name"));
        // Share earnings are also added to shareTotal, which the dami block reports as st_dami.
        u.shareTotal += award;
        st.count(u, "shares");
        return ok(new JSONObject().put("mawarded", award).put("msg", "分享成功，获得" + award + "大米"));
    }

    private Object shareStatus(Req r) throws Exception {
        User u = s.user(r);
        JSONObject v = st.shareView(u, shareTask(r.data.optLong("tid")));
        return ok(new JSONObject().put("done", v.getInt("done")).put("valid", v.getInt("valid"))
                .put("maward_left", v.getLong("maward_left")));
    }

    /** A share of a share task to a platform (3 Sina, 2 QZone, 1 WeChat): once per platform. */
    private Object vshare(Req r) throws Exception {
        User u = s.user(r);
        JSONObject t = shareTask(r.data.optLong("tid"));
        int platform = r.data.optInt("platform");
        // One bit per platform: platform 3 gives mask 4. With valid = 5 (binary 101), platforms 1
        // and 3 are accepted and platform 2 (mask 2) is refused with e15.
        int mask = 1 << (platform - 1);
        if (platform < 1 || (t.getInt("valid") & mask) == 0) {
            throw warn("e15", "暂不支持分享到该平台");
        }
        long id = t.getLong("id");
        Integer bits = u.shares.get(id);
        if (bits != null && (bits & mask) != 0) {
            throw warn("e23", "已经分享过了");
        }
        // The platform bit is recorded before the budget is checked, so a share that pays nothing
        // still uses up that platform.
        u.shares.put(id, (bits == null ? 0 : bits) | mask);
        // Each user has their own remaining budget per task, starting at maward_total.
        long left = u.shareLeft.containsKey(id) ? u.shareLeft.get(id) : t.getLong("maward_total");
        // A share pays maward_share only while the budget still covers it, else 0. With total 25
        // and 10 per share, the payments are 10, 10, then 0, leaving 5 unspent.
        long award = left >= t.getLong("maward_share") ? t.getLong("maward_share") : 0;
        u.shareLeft.put(id, left - award);
        st.earn(u, award, "分享：" + t.getString("name"));
        u.shareTotal += award;
        st.count(u, "shares");
        return ok(new JSONObject().put("mawarded", award).put("msg", award > 0 ? "分享成功，获得" + award + "大米" : "分享成功，该任务奖励已领完")
                .put("share_task", new JSONObject().put("share_task", st.shareView(u, t))));
    }

    private Object installStatus(Req r) throws Exception {
        User u = s.user(r);
        // The tid is looked up among the wall apps, not among the task lists.
        JSONObject app = st.app(r.data.optLong("tid"));
        if (app == null) {
            throw warn("e12", "任务不存在");
        }
        return ok(new JSONObject().put("a_status", st.appStatus(u, app)).put("tid", app.getLong("id")));
    }

    private Object ckWalls(Req r) throws Exception {
        User u = s.user(r);
        // Only records the event; no points are paid here.
        st.events.add(new JSONObject().put("uid", u.uid).put("wall", r.data.optString("cat"))
                .put("app", r.data.optString("appName")).put("at", st.now()));
        return ok(new JSONObject().put("ok", 1));
    }

    /**
     * The per-wall points reports (/tasks/v2.5/*points.json): the wall SDK's balance before (bp)
     * and after (ap), or the money of a Dianjin order; the difference is added.
     */
    private Object wallPoints(Req r) throws Exception {
        User u = s.user(r);
        long points;
        try {
            // The difference between the reported balances: bp 120 and ap 170 give 50. A value
            // that is not a number makes it 0.
            points = Long.parseLong(r.data.optString("ap", "0")) - Long.parseLong(r.data.optString("bp", "0"));
        } catch (NumberFormatException e) {
            points = 0;
        }
        // When the difference gives nothing and money is present, the money is paid at 1000 points
        // per unit, rounded: "0.35" gives 350.
        if (points <= 0 && r.data.has("money")) {
            points = Math.round(Double.parseDouble(r.data.optString("money", "0")) * 1000);
        }
        // out_trade_no takes precedence over order_info. Each order is paid once per user, and a
        // request without either is never de-duplicated.
        String order = r.data.optString("out_trade_no", r.data.optString("order_info", ""));
        if (!order.isEmpty() && !u.done.add("order:" + order)) {
            throw warn("e23", "该订单已入账");
        }
        // The wall name is the last path segment without its five-character ".json" ending.
        String wall = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - ".json".length());
        // earn receives the raw value, which can be zero or negative when ap is below bp. Only the
        // reply's mawarded is clamped at 0.
        st.earn(u, points, "积分墙(" + wall + ")");
        return ok(new JSONObject().put("mawarded", Math.max(points, 0)).put("msg", points > 0 ? "获得" + points + "大米" : "没有新的积分"));
    }

    private Object dailyHongbao(Req r) throws Exception {
        User u = s.user(r);
        int day = hongbaoDay(u);
        // Outside the red-packet week hongbaoDay gives 0, and the request is refused with e25.
        if (day == 0) {
            throw warn("e25", "红包活动已结束");
        }
        if (!u.done.add("hongbao:" + st.today())) {
            throw warn("e23", "今天的红包已经领过了");
        }
        // The amount for day n is amounts[n - 1], so day 3 reads index 2. The list needs at least
        // as many entries as the configured days.
        int amount = st.data.getJSONObject("hongbao").getJSONArray("amounts").getInt(day - 1);
        st.earn(u, amount, "第" + day + "天红包");
        return ok(new JSONObject().put("hongbao", amount).put("hb_day", day).put("msg", "恭喜获得第" + day + "天红包"));
    }

    /** An invite code entered by a new user: binds the inviter, pays both once. */
    private Object inviteHongbao(Req r) throws Exception {
        User u = s.user(r);
        // The invite code arrives in xx01.
        User inviter = st.byInviteCode(r.data.optString("xx01", ""));
        if (inviter == null) {
            throw warn("e26", "邀请码不存在");
        }
        if (inviter == u) {
            throw warn("e27", "不能填写自己的邀请码");
        }
        // && binds tighter than ||: refused when the user is already bound to a different inviter,
        // or when the invite packet's mark already exists. In the first case the mark is not
        // added.
        if (u.inviter != null && !u.inviter.equals(inviter.uid) || !u.done.add("invite_hongbao")) {
            throw warn("e23", "已经领取过邀请红包了");
        }
        u.inviter = inviter.uid;
        JSONObject hb = st.data.getJSONObject("hongbao");
        int award = hb.getInt("invite_award");
        st.earn(u, award, "邀请红包");
        // The inviter is paid, counted and messaged only the first time this user joins their
        // invitees, even if the binding is repeated.
        if (!inviter.invitees.contains(u.uid)) {
            inviter.invitees.add(u.uid);
            st.count(inviter, "invites");
            st.earn(inviter, st.data.getJSONObject("invite_task").getInt("maward"), "邀请好友" + u.uid);
            st.message(inviter, "邀请成功", "好友" + u.nick + "接受了你的邀请");
        }
        return ok(new JSONObject().put("open", 1).put("dlg", 0).put("mawarded", award).put("msg", "红包领取成功")
                .put("step_rmb", hb.getString("step_rmb")).put("step_msg", hb.getString("step_msg")));
    }

    /** The pick-a-red-packet task (cat 315): once a day per task. */
    private Object hongbaoGet(Req r) throws Exception {
        User u = s.user(r);
        JSONObject t = taskById(r.data.optLong("tid"));
        if (t == null || !t.has("config")) {
            throw warn("e12", "任务不存在");
        }
        JSONObject c = t.getJSONObject("config");
        // The ad count reported by the client must reach the config's hongbao_need_count, or the
        // request is refused with e24.
        if (r.data.optInt("hongbao_need_count") < c.getInt("hongbao_need_count")) {
            throw warn("e24", "还需要浏览更多广告");
        }
        // One packet per task per day. A repeat is refused with the task's own hongbao_nomore
        // text.
        if (!u.done.add("hbtask:" + st.today() + ":" + t.getLong("id"))) {
            throw warn("e23", c.getString("hongbao_nomore"));
        }
        int award = t.getInt("maward");
        st.earn(u, award, t.getString("name"));
        // The state is read again after marking, so the reply already shows 0 ads needed and the
        // "no more" guide.
        c = hongbaoState(u, t);
        return ok(new JSONObject().put("mawarded", award).put("dlg", 2).put("msg", "抢到" + award + "大米")
                .put("hongbao_need_count", c.getInt("hongbao_need_count")).put("hongbao_clicked", c.getInt("hongbao_clicked"))
                .put("hongbao_guide", c.getString("hongbao_guide")));
    }

    /** A task's config for the user: a packet task (cat 315) needs no ads and says so once today's packet is taken. */
    private JSONObject hongbaoState(User u, JSONObject t) throws Exception {
        // A copy of the task's config, so the shared data is not changed.
        JSONObject c = new JSONObject(t.getJSONObject("config").toString());
        // Once today's packet is taken, no ads are needed and the guide text becomes
        // hongbao_nomore.
        if (u.done.contains("hbtask:" + st.today() + ":" + t.getLong("id"))) {
            c.put("hongbao_need_count", 0).put("hongbao_guide", c.getString("hongbao_nomore"));
        }
        return c;
    }

    /** Seconds until a kankan task can pay again. */
    private long kankanLeft(User u, JSONObject t) throws Exception {
        Long at = u.kankanAt.get(t.getLong("id"));
        if (at == null || !t.has("config")) {
            return 0;
        }
        // The end of the countdown in seconds, minus now: paid at 1,000,000 ms with a countdown of
        // 600 and now 1,300,000 ms gives 1000 + 600 - 1300 = 300. The countdown defaults to 600
        // when the config lacks it.
        long left = at / 1000 + t.getJSONObject("config").optInt("count_down_time", 600) - st.now() / 1000;
        // A task never paid, or one past its countdown, gives 0.
        return Math.max(0, left);
    }

    private Object kankanStatus(Req r) throws Exception {
        User u = s.user(r);
        JSONObject t = taskById(r.data.optLong("tid"));
        if (t == null || !t.has("config")) {
            throw warn("e12", "任务不存在");
        }
        long left = kankanLeft(u, t);
        JSONObject c = new JSONObject(t.getJSONObject("config").toString());
        // At 0 seconds left the task is open with no dialog. Otherwise the message names the
        // seconds to wait.
        return ok(new JSONObject().put("open", left == 0 ? 1 : 0).put("dlg", left == 0 ? 0 : 2)
                .put("msg", left == 0 ? "" : left + "秒以后可以赚钱").put("task_json", c.toString()));
    }

    /** Kankan pay: type 1 after watching, type 2 for an ad click where the task allows it. */
    private Object kankan(Req r) throws Exception {
        User u = s.user(r);
        JSONObject t = taskById(r.data.optLong("tid"));
        if (t == null || !t.has("config")) {
            throw warn("e12", "任务不存在");
        }
        JSONObject c = t.getJSONObject("config");
        int type = r.data.optInt("type");
        if (type == 2) {
            // A click pays only when kankan_clicked is 1; when that field is missing,
            // hongbao_clicked decides instead.
            if (c.optInt("kankan_clicked", c.optInt("hongbao_clicked")) != 1) {
                throw warn("e15", "该任务点击广告没有奖励");
            }
            // Click pay is once per task per day and leaves the countdown untouched.
            if (!u.done.add("kkclick:" + st.today() + ":" + t.getLong("id"))) {
                throw warn("e23", "今天点击奖励已领取");
            }
        } else {
            if (kankanLeft(u, t) > 0) {
                throw warn("e22", "还没到时间，请稍后再来");
            }
            // A watch restarts the task's countdown at the current time, so the next watch pays
            // only after count_down_time seconds.
            u.kankanAt.put(t.getLong("id"), st.now());
        }
        int award = t.getInt("maward");
        st.earn(u, award, t.getString("name"));
        st.count(u, "kankan");
        return ok(new JSONObject().put("mawarded", award).put("dlg", 2).put("msg", "获得" + award + "大米")
                .put("count_down_time", c.optInt("count_down_time", 600)));
    }

    /** News reading: each new page pays until the day's number of pages. */
    private Object viewNews(Req r) throws Exception {
        User u = s.user(r);
        int pages = st.data.getInt("news_pages");
        String url = r.data.optString("url", "");
        int award = 0;
        // Today's count is checked before the URL is marked. A new URL past the cap is neither
        // paid nor marked, and an empty URL counts as one page a day.
        if (st.countToday(u, "news") < pages && u.done.add("news:" + st.today() + ":" + url)) {
            award = st.data.getInt("news_award");
            st.earn(u, award, "阅读资讯");
            st.count(u, "news");
        }
        int read = st.countToday(u, "news");
        // rerequest stays 1 while the count is under the cap. With 5 pages, the 5th new URL pays
        // and the reply then gives rerequest 0.
        return ok(new JSONObject().put("mawarded", award).put("rerequest", read < pages ? 1 : 0)
                .put("msg", award > 0 ? "阅读奖励" + award + "大米" : read >= pages ? "今天的阅读奖励已领完" : ""));
    }

    private Object viewVideo(Req r) throws Exception {
        User u = s.user(r);
        String id = r.data.optString("id", "");
        int award = 0;
        // Each video id pays once for good, with no date in its key. An empty id never pays, and
        // the amount is the same news_award.
        if (!id.isEmpty() && u.done.add("video:" + id)) {
            award = st.data.getInt("news_award");
            st.earn(u, award, "观看视频");
        }
        return ok(new JSONObject().put("mawarded", award).put("msg", award > 0 ? "获得" + award + "大米" : "该视频已领取过奖励"));
    }

    /** A lucky draw: costs the pack's mcost, picks one of its 12 prizes by weight. */
    private Object packResult(Req r) throws Exception {
        User u = s.user(r);
        JSONObject p = pack(r.data.optInt("pid"));
        // A draw needs a bound mobile, then a password verification for need_verify packs, then
        // enough balance. They are checked in this order, and spend is the only one that charges.
        if (u.mobile == null) {
            throw warn("e08", "请先绑定手机号");
        }
        if (p.optBoolean("need_verify") && u.verifiedAt == 0) {
            throw warn("e09", "为了您的账户安全，请先验证登录密码");
        }
        if (!st.spend(u, p.getLong("mcost"), "抽奖：" + p.getString("title"))) {
            throw warn("e30", "大米不足，快去赚大米吧");
        }
        JSONArray items = p.getJSONArray("items");
        int sum = 0;
        for (int i = 0; i < items.length(); i++) {
            sum += items.getJSONObject(i).getInt("weight");
        }
        // A weighted draw in the range [0, sum), followed by subtracting weights until the value
        // goes negative. With weights 5, 3 and 2 and a pick of 6: 6-5=1, then 1-3=-2, so the
        // second prize wins. nextInt needs a positive sum.
        int pick = st.random.nextInt(sum);
        JSONObject prize = items.getJSONObject(0);
        for (int i = 0; i < items.length(); i++) {
            pick -= items.getJSONObject(i).getInt("weight");
            if (pick < 0) {
                prize = items.getJSONObject(i);
                break;
            }
        }
        String kind = prize.getString("kind");
        JSONObject d = new JSONObject().put("pack_item_id", prize.getInt("pack_item_id"));
        // A "none" prize ends here, with no log and no message.
        if ("none".equals(kind)) {
            return ok(d.put("mawarded", 0).put("maward_text", "很遗憾没有抽中，再接再厉"));
        }
        long value = prize.getLong("value");
        // Only "dami" prizes change the balance. Other kinds are recorded as a pack log for
        // updatePackLog to fill in.
        if ("dami".equals(kind)) {
            st.earn(u, value, "抽中" + prize.getString("title"));
        }
        int log = st.newPackLog(u, prize.getString("title"));
        st.message(u, "抽奖中奖", "恭喜抽中" + prize.getString("title"));
        return ok(d.put("mawarded", value).put("pack_log_id", log).put("maward_text", "恭喜抽中" + prize.getString("title"))
                .put("account", "account".equals(kind) ? u.mobile : ""));
    }

    private Object updatePackLog(Req r) throws Exception {
        User u = s.user(r);
        // The log is looked up among the user's own logs by pack_log_id. log[0] is used as the
        // prize title and log[1] as the delivery account.
        String[] log = u.packLogs.get(r.data.optInt("pack_log_id"));
        String account = r.data.optString("account", "");
        if (log == null) {
            throw warn("e14", "中奖记录不存在");
        }
        // An account can be set only once; later calls get success 0.
        if (log[1] != null) {
            return ok(new JSONObject().put("success", 0).put("msg", "该奖品已经领取过了"));
        }
        // The account must be at least five digits. These failures are ordinary ok replies with
        // success 0, not refusals.
        if (!account.matches("\\d{5,}")) {
            return ok(new JSONObject().put("success", 0).put("msg", "请填写正确的账号"));
        }
        log[1] = account;
        st.message(u, "奖品发放", log[0] + "将在3个工作日内发放到" + account);
        return ok(new JSONObject().put("success", 1).put("msg", log[0] + "将在3个工作日内发放到" + account));
    }

    /** The exchange shop (Methods.mzexch): gid, item, quantity, remark. */
    private Object exch(Req r) throws Exception {
        User u = s.user(r);
        JSONObject gift = null;
        JSONArray gifts = st.data.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            // The loop does not stop at a match, so when gids repeat the last gift wins.
            if (gifts.getJSONObject(i).getString("gid").equals(r.data.optString("gid"))) {
                gift = gifts.getJSONObject(i);
            }
        }
        if (gift == null) {
            return ok(new JSONObject().put("result", false).put("msg", "商品不存在"));
        }
        int qty;
        try {
            // The quantity comes from info1 and is at least 1: "0" gives 1, " 3 " gives 3, and a
            // non-number gives 1.
            qty = Math.max(1, Integer.parseInt(r.data.optString("info1", "1").trim()));
        } catch (NumberFormatException e) {
            qty = 1;
        }
        // The cost is computed as a long: price 500 at quantity 3 costs 1500.
        long cost = gift.getLong("price") * qty;
        // When spend refuses, the reply is ok with result false and the cost; nothing is charged
        // or messaged.
        if (!st.spend(u, cost, "兑换" + gift.getString("name") + "×" + qty)) {
            return ok(new JSONObject().put("result", false).put("msg", "大米不足，兑换需要" + cost + "大米"));
        }
        // The remark from the "json" field is appended to the user's message as the account.
        String to = r.data.optString("json", "");
        st.message(u, "兑换成功", gift.getString("name") + "×" + qty + (to.isEmpty() ? "" : "，账号" + to));
        return ok(new JSONObject().put("result", true).put("msg", "成功兑换" + gift.getString("name") + "×" + qty + "，消耗" + cost + "大米"));
    }

    /** The WeChat red packet: the code the official account gives, paid once. */
    private Object bindWeixin(Req r) throws Exception {
        User u = s.user(r);
        // The code is trimmed and compared without regard to case against wx_code in the data.
        if (!st.data.getString("wx_code").equalsIgnoreCase(r.data.optString("code", "").trim())) {
            return ok(new JSONObject().put("ok", 0).put("msg", "验证码错误，请在公众号中获取"));
        }
        // The "weixin" mark has no date, so this award is paid once per user.
        if (!u.done.add("weixin")) {
            return ok(new JSONObject().put("ok", 0).put("msg", "已经兑换过微信红包了"));
        }
        int award = st.data.getInt("wx_award");
        st.earn(u, award, "关注公众号");
        return ok(new JSONObject().put("ok", 1).put("msg", "兑换成功，获得" + award + "大米"));
    }
}
