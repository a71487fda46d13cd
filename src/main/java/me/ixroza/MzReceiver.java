package me.ixroza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.json.JSONTokener;

import me.ixroza.util.ApiResult;
import me.ixroza.util.Client;
import me.ixroza.util.Prefs;
import velvilia.plat.lib.LogUtil;

/**
 * Registered by MyApplication for the local broadcast TotalDami, which the screens send after
 * every award. It fetches the balance from the server off the main thread, stores the amounts the
 * reply holds under the Prefs keys the screens read, and then sends the local broadcast Success
 * so that they redraw. A failed request changes nothing and sends nothing.
 */
public class MzReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtil.makeLogTag(MzReceiver.class);
    public static final String ACTION_TOTAL_DAMI = "me.ixroza.MzReceiver.TotalDami";
    public static final String ACTION_SUCCESS = "me.ixroza.MzReceiver.Success";
    private static final String[] KEYS = {"dami", "ndami", "total_dami", "st_dami"};

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return Client.totalDami(app);
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                if (!result.handleResult(null, "dami")) {
                    return;
                }
                try {
                    JSONObject jo = (JSONObject) new JSONTokener(result.getData()).nextValue();
                    for (String key : KEYS) {
                        if (jo.has(key)) {
                            Prefs.putLong(app, key, jo.optLong(key));
                        }
                    }
                    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_SUCCESS));
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }
        }.execute();
    }
}
