package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.json.JSONTokener;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.UserInfo;
import velvilia.plat.lib.LogUtil;

/**
 * The launcher. On the first run it activates the device and registers a user (Client.activate,
 * Client.reg20, with the invite code of asset "m.txt" if there is one), keeps the user in
 * UserInfo, then logs in (Client.token, Client.login) and opens TabFragmentActivity. Later runs
 * only log in. A failed step stops the start: its message is shown, with a retry button and the
 * way to log in to an existing account (ActLogin).
 */
public class ActCover extends Activity {
    private static final String TAG = LogUtil.makeLogTag(ActCover.class);

    private TextView statusText;
    private ProgressBar progress;
    private View buttons;
    private StartTask startTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout cover = coverView(this);

        progress = new ProgressBar(this);
        cover.addView(progress);
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, AppUtils.dipToPixels(this, 10), 0, AppUtils.dipToPixels(this, 10));
        cover.addView(statusText);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText("重试");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        row.addView(retry);
        Button login = new Button(this);
        login.setText("账号登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActCover.this, ActLogin.class));
            }
        });
        row.addView(login);
        buttons = row;
        cover.addView(row);

        setContentView(cover);
        start();
    }

    private void start() {
        if (startTask != null) {
            return;
        }
        buttons.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        statusText.setText(UserInfo.getInstance(this).isRegistered() ? "正在登录..." : "正在注册...");
        startTask = new StartTask();
        startTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (startTask != null) {
            startTask.cancel(true);
            startTask = null;
        }
        super.onDestroy();
    }

    /**
     * The app's icon and name on white, shared with the resume splash.
     */
    static LinearLayout coverView(Activity activity) {
        LinearLayout cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.WHITE);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.mipmap.icon);
        cover.addView(icon);
        TextView name = new TextView(activity);
        name.setText(R.string.app_name);
        name.setTextSize(20);
        name.setGravity(Gravity.CENTER);
        cover.addView(name);
        return cover;
    }

    /**
     * After a good login: the balance is fetched (MzReceiver) and the home screen replaces the
     * activity.
     */
    static void openHome(Activity activity, int flags) {
        MyApplication.getMyApplication().setLogin(true);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MzReceiver.ACTION_TOTAL_DAMI));
        activity.startActivity(new Intent(activity, TabFragmentActivity.class).addFlags(flags));
        activity.finish();
    }

    /**
     * Keeps what a register or login reply holds in UserInfo and marks the user registered.
     * Absent fields keep their stored values.
     */
    static void saveUser(Context context, JSONObject d) {
        UserInfo user = UserInfo.getInstance(context);
        user.setUid(str(d, "uid", user.getUid()));
        user.setSec(str(d, "sec", user.getSec()));
        user.setTk(str(d, "tk", user.getTk()));
        user.setNick(str(d, "nick", user.getNick()));
        user.setGender(d.optInt("gender", user.getGender()));
        user.setBirthday(str(d, "birthday", user.getBirthday()));
        user.setMobile(str(d, "mobile", user.getMobile()));
        user.setEmail(str(d, "email", user.getEmail()));
        user.setPass(d.optBoolean("pass", user.isPass()));
        user.setTsina(str(d, "tsina", user.getTsina()));
        user.setTqq(str(d, "tqq", user.getTqq()));
        user.setAdmin(d.optBoolean("admin", user.isAdmin()));
        user.setTtp(d.optLong("ttp", user.getTtp()));
        user.setRegistered(true);
        user.save();
    }

    private static String str(JSONObject d, String key, String old) {
        return d.has(key) && !d.isNull(key) ? d.optString(key) : old;
    }

    /**
     * The reply's data as an object; throws on anything else.
     */
    static JSONObject data(ApiResult result) throws Exception {
        return (JSONObject) new JSONTokener(result.getData()).nextValue();
    }

    /**
     * A result for a reply that came back but could not be read.
     */
    static ApiResult badReply(Exception e) {
        LogUtil.LOGE(TAG, e.getMessage(), e);
        ApiResult result = new ApiResult();
        result.setErrstr("服务器数据错误,请稍后重试");
        return result;
    }

    /**
     * The invite code the package was built with: property "xx01" of asset "m.txt", or null.
     */
    private String inviteCode() {
        InputStream in = null;
        try {
            in = getAssets().open("m.txt");
            Properties pro = new Properties();
            pro.load(in);
            return pro.getProperty("xx01");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, e.getMessage(), e);
            }
        }
    }

    private final class StartTask extends AsyncTask<Void, Void, ApiResult> {
        @Override
        protected ApiResult doInBackground(Void... params) {
            Context ctx = getApplicationContext();
            UserInfo user = UserInfo.getInstance(ctx);
            try {
                ApiResult result;
                if (!user.isRegistered()) {
                    String inviteCode = inviteCode();
                    result = Client.activate(inviteCode, ctx);
                    if (!result.isIsok()) {
                        return result;
                    }
                    result = Client.reg20(inviteCode, ctx);
                    if (!result.isIsok()) {
                        return result;
                    }
                    saveUser(ctx, data(result));
                }
                result = Client.token(ctx, user.getUid());
                if (!result.isIsok()) {
                    return result;
                }
                result = Client.login(ctx, data(result).optString("ptk"));
                if (result.isIsok()) {
                    saveUser(ctx, data(result));
                }
                return result;
            } catch (Exception e) {
                return badReply(e);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            startTask = null;
            progress.setVisibility(View.GONE);
            if (result.handleResult(ActCover.this, "cover")) {
                openHome(ActCover.this, 0);
            } else {
                String msg = result.getMsg();
                statusText.setText(TextUtils.isEmpty(msg) ? "启动失败，请检查网络后重试" : msg);
                buttons.setVisibility(View.VISIBLE);
            }
        }
    }
}
