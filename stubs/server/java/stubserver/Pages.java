/*
 * Stands in for the app's backend: the web pages the app shows in its WebViews (/v2/..., the
 * share help, news, invite and check-in pages), the downloadable app files and the images. The
 * pages call the app's JS bridge (window.Methods: mzexch, post, updateDm, startFragment).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.State.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.html;

final class Pages {
    private final StubServer s;
    private final State st;

    Pages(StubServer s) {
        this.s = s;
        this.st = s.state;
    }

    void register() {
        s.route("/v2/igifts2", r -> signedIn(r, this::shop));
        s.route("/v2/users/my_tasks2", r -> signedIn(r, this::myTasks));
        s.route("/v2/users/week_rank_list", r -> signedIn(r, this::rank));
        s.route("/v2/users/feedback", r -> signedIn(r, this::feedback));
        s.route("/v2/users/vip", r -> signedIn(r, this::vip));
        s.route("/v2/users/my_invites2", r -> signedIn(r, this::invites));
        s.route("/v2/users/share_task_detail", r -> signedIn(r, this::shareDetail));
        s.route("/tasks/v2.5/share_help", this::shareHelp);
        s.route("/v2/invite", this::invite);
        s.route("/v2/checkin_page", r -> signedIn(r, this::checkinPage));
        s.route("/v2/guide_page", this::guide);
        s.route("/v2/news/", this::news);
        s.route("/v2/share/", this::shareLanding);
        s.route("/v2/ym/", this::ymPage);
        s.route("/syncs/v1.0/auth_page", r -> signedIn(r, this::auth));
        s.route("/syncs/v1.0/auth_back", r -> html("true".equals(r.q("isok")) ? "授权成功" : "授权失败", ""));
        s.route("/apk/", r -> StubServer.apk(r.path.substring(5, r.path.length() - 4)));
        s.route("/static/", r -> StubServer.image(r.path));
    }

    interface Page {
        Object show(Req r, User u) throws Exception;
    }

    /** The page's user: the tk of the query or, for a page posted through Methods.post, of the body. */
    private Object signedIn(Req r, Page p) throws Exception {
        User u = st.tokens.get(r.q("tk"));
        if (u == null) {
            u = st.tokens.get(r.data.optString("tk", ""));
        }
        if (u == null) {
            return html("请先登录", "<p>登录已失效，请重新打开应用。</p>");
        }
        return p.show(r, u);
    }

    private static String li(String text) {
        return "<li>" + esc(text) + "</li>";
    }

    private Object shop(Req r, User u) throws Exception {
        StringBuilder b = new StringBuilder("<p>我的大米：<b id=\"dami\">" + u.dami + "</b></p><ul>");
        JSONArray gifts = st.data.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            String gid = g.getString("gid");
            b.append("<li>").append(esc(g.getString("name"))).append("（").append(g.getLong("price")).append("大米）")
                    .append(esc(g.getString("desc")))
                    .append(" <button id=\"exch_").append(gid).append("\" onclick=\"window.Methods.mzexch('")
                    .append(gid).append("','").append(gid).append("','1')\">兑换</button></li>");
        }
        return html("兑换商城", b.append("</ul>").toString());
    }

    private Object myTasks(Req r, User u) throws Exception {
        StringBuilder b = new StringBuilder("<p>累计赚得" + u.total + "大米，当前" + u.dami + "大米</p><ul>");
        for (int i = u.records.size() - 1; i >= 0; i--) {
            b.append(li(u.records.get(i)));
        }
        if (u.records.isEmpty()) {
            b.append(li("还没有记录，快去做任务吧"));
        }
        return html("我的任务", b.append("</ul>").toString());
    }

    private Object rank(Req r, User me) throws Exception {
        List<User> users = new ArrayList<User>(st.users.values());
        final long since = st.now() - 7 * 86400000L;
        users.sort((a, b) -> Long.compare(st.earnedSince(b, since), st.earnedSince(a, since)));
        StringBuilder b = new StringBuilder("<ol>");
        for (int i = 0; i < users.size() && i < 20; i++) {
            User u = users.get(i);
            b.append(li((u == me ? "我 " : "") + u.nick + " " + st.earnedSince(u, since) + "大米"));
        }
        return html("本周排行", b.append("</ol>").toString());
    }

    /** GET shows the form; the form posts through Methods.post, which sends {"form": text, ...}. */
    private Object feedback(Req r, User u) throws Exception {
        String text = r.data.optString("form", "").trim();
        if (!text.isEmpty()) {
            st.feedbacks.add(u.uid + ": " + text);
            return html("意见反馈", "<p>感谢您的反馈，我们会尽快处理。</p>");
        }
        return html("意见反馈", "<textarea id=\"fb\"></textarea><button id=\"send\" onclick=\"window.Methods.post('"
                + "/v2/users/feedback?tk=" + u.tk + "',document.getElementById('fb').value)\">提交</button>");
    }

    private Object vip(Req r, User u) throws Exception {
        int n = u.invitees.size();
        String level = n >= 10 ? "金牌会员" : n >= 3 ? "银牌会员" : "普通会员";
        return html("会员特权", "<p>当前等级：" + level + "</p><p>已邀请" + n + "位好友，邀请3位升级银牌，10位升级金牌。</p>");
    }

    private Object invites(Req r, User u) throws Exception {
        StringBuilder b = new StringBuilder("<p>我的邀请码：" + u.uid + "</p><ul>");
        for (String uid : u.invitees) {
            User f = st.users.get(uid);
            b.append(li(f.nick + " 已赚" + f.total + "大米"));
        }
        if (u.invitees.isEmpty()) {
            b.append(li("还没有邀请好友"));
        }
        return html("我的徒弟", b.append("</ul>").toString());
    }

    private Object shareDetail(Req r, User u) throws Exception {
        StringBuilder b = new StringBuilder("<p>分享累计获得" + u.shareTotal + "大米</p><ul>");
        JSONArray tasks = st.data.getJSONArray("share_tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject v = st.shareView(u, tasks.getJSONObject(i));
            b.append(li(v.getString("name") + "：剩余奖励" + v.getLong("maward_left") + "大米"));
        }
        return html("分享收益", b.append("</ul>").toString());
    }

    private Object shareHelp(Req r) throws Exception {
        return html("分享帮助", "<p>选择分享任务，分享到新浪微博、QQ空间或微信，每个平台可得一次分享奖励；"
                + "好友阅读你分享的文章，你还能得到阅读奖励。当前共有" + st.data.getJSONArray("share_tasks").length() + "个分享任务。</p>");
    }

    private Object invite(Req r) throws Exception {
        User u = st.users.get(r.q("uk"));
        if (u == null) {
            return html("邀请好友", "<p>邀请链接无效</p>");
        }
        return html("邀请好友", "<p>" + esc(u.nick) + "邀请你一起来赚零花钱！</p><p>邀请码：" + u.uid
                + "</p><p>每邀请一位好友得"
                + st.data.getJSONObject("invite_task").getInt("maward") + "大米。</p>");
    }

    private Object checkinPage(Req r, User u) throws Exception {
        boolean done = u.done.contains("checkin:" + st.today());
        return html("分享签到", "<p id=\"state\">" + (done ? "今日已签到" : "今日未签到") + "，累计签到"
                + st.countAll(u, "checkins") + "天</p><script>function changeview(j){var d=JSON.parse(j);"
                + "document.getElementById('state').innerHTML='今日已签到，累计签到'+d.checkins+'天';window.Methods.updateDm();}</script>");
    }

    private Object guide(Req r) throws Exception {
        return html("赚大米攻略", "<ol><li>试玩应用：下载安装并试玩" + st.trialSec() / 60 + "分钟得大米</li>"
                + "<li>签到：每天分享签到，安装过的应用每天打开再得大米</li><li>邀请好友：好友赚大米你也有奖励</li>"
                + startLink(new JSONObject().put("cat", 44).put("id", 44).put("name", "新手任务"), "去做新手任务")
                + moreTasks() + "</ol>");
    }

    /** A list item whose link opens a screen of the app through Methods.startFragment. */
    private static String startLink(JSONObject task, String text) {
        return "<li><a href=\"javascript:window.Methods.startFragment('" + esc(task.toString()) + "')\">" + esc(text) + "</a></li>";
    }

    /** The tasks of data's more_tasks (e-mail account, offer walls), each as a link to its screen. */
    private String moreTasks() throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray a = st.data.getJSONArray("more_tasks");
        for (int i = 0; i < a.length(); i++) {
            sb.append(startLink(a.getJSONObject(i), a.getJSONObject(i).getString("name")));
        }
        return sb.toString();
    }

    /** News articles, each linking to the next one. */
    private Object news(Req r) throws Exception {
        int n;
        try {
            n = Integer.parseInt(r.path.substring("/v2/news/".length()));
        } catch (NumberFormatException e) {
            n = 1;
        }
        return html("资讯" + n, "<p>今日资讯第" + n + "篇。</p><a id=\"next\" href=\"" + s.url() + "/v2/news/" + (n + 1) + "\">下一篇</a>");
    }

    /** A friend opens a shared article: the sharer gets the view award while the task has award left. */
    private Object shareLanding(Req r) throws Exception {
        long id;
        try {
            id = Long.parseLong(r.path.substring("/v2/share/".length()));
        } catch (NumberFormatException e) {
            id = 0;
        }
        JSONObject t = st.find("share_tasks", "id", id);
        if (t == null) {
            return html("文章不存在", "<p>文章已下线</p>");
        }
        User sharer = st.users.get(r.q("uk"));
        if (sharer != null) {
            long left = sharer.shareLeft.containsKey(id) ? sharer.shareLeft.get(id) : t.getLong("maward_total");
            long award = Math.min(left, t.getLong("maward_view"));
            if (award > 0) {
                sharer.shareLeft.put(id, left - award);
                st.earn(sharer, award, "好友阅读：" + t.getString("name"));
                sharer.shareTotal += award;
            }
        }
        return html(t.getString("name"), "<p>" + esc(t.getString("content")) + "</p>");
    }

    private Object ymPage(Req r) throws Exception {
        long id;
        try {
            id = Long.parseLong(r.path.substring("/v2/ym/".length()));
        } catch (NumberFormatException e) {
            id = 0;
        }
        JSONObject d = st.deep(id);
        if (d == null) {
            return html("活动已结束", "<p>活动已结束</p>");
        }
        return html(d.getString("name"), "<p>" + esc(d.optString("description")) + "</p><p>" + esc(d.optString("guide")) + "</p>");
    }

    private Object auth(Req r, User u) throws Exception {
        String type = r.q("type");
        if ("sina".equals(type)) {
            u.tsina = "sina" + u.uid;
        } else if ("qq".equals(type)) {
            u.tqq = "qq" + u.uid;
        } else {
            return html("授权失败", "<p>不支持的平台</p><p><a href=\"" + s.url() + "/syncs/v1.0/auth_back?isok=false\">返回应用</a></p>");
        }
        // the platform's page sends the browser back to the app's server with the outcome
        return html("授权成功", "<p>已授权" + esc(type) + "，请返回应用。</p><p><a href=\"" + s.url()
                + "/syncs/v1.0/auth_back?type=" + esc(type) + "&amp;isok=true\">返回应用</a></p>");
    }
}
