/*
 * Listens for broadcasts aimed at this app and turns them into work. A point-update action, or a
 * positive reward amount, starts SrvMonitor with type velvilia, and an event action forwards its
 * extras to MobclickAgent. Intents whose package is not this app's are logged and dropped before
 * any action is checked.
 */
package me.ixroza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import me.ixroza.SrvMonitor;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PointReceiver extends BroadcastReceiver {

    private final static String TAG = LogUtil.makeLogTag(PointReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // intent.getPackage is null for broadcasts sent without setPackage, so only intents
        // explicitly addressed to this app pass.
        if (context.getPackageName().equals(intent.getPackage())) {
            if ("velvilia.plat.intent.action.ADS.UPDATE.POINT".equals(intent.getAction())) {
                Intent intentService = new Intent(context, SrvMonitor.class);
                intentService.putExtra("type", "velvilia");
                context.startService(intentService);

            } else if ("velvilia.plat.intent.action.UMENG_TRACK.EVENT".equals(intent.getAction())) {
                String eventId = intent.getStringExtra("key");
                if (!TextUtils.isEmpty(eventId)) {
                    HashMap<String, String> mapValue = new HashMap<>();
                    Bundle bundle = intent.getExtras();
                    // Every extra except key becomes an event attribute; Bundle.getString yields
                    // null for non-String values, so those attributes carry null.
                    for (String k : bundle.keySet()) {
                        if (!"key".equals(k)) {
                            mapValue.put(k, bundle.getString(k));
                        }
                    }

                    MobclickAgent.onEvent(context, eventId, mapValue);
                }
            } else if ("xiangwan.inform.callback".equals(intent.getAction())) {
                try {
                    // amoney stays 0 and msg stays null when neither source is present, so no
                    // toast is shown and no refresh starts.
                    double amoney = 0;
                    String msg = null;
                    if (intent.hasExtra("infoMsg")) {
                        String infoMsg = intent.getStringExtra("infoMsg");
                        JSONTokener tokener = new JSONTokener(infoMsg);
                        // infoMsg is tried first; when it is present, any separate amoney or msg
                        // extras are ignored.
                        JSONObject jsonObject = (JSONObject) tokener.nextValue();

                        // optDouble gives NaN for a missing amoney, and NaN > 0 is false, so no
                        // refresh follows; optString gives an empty string, which still reaches
                        // showToast.
                        amoney = jsonObject.optDouble("amoney");
                        msg = jsonObject.optString("msg");

                    } else if (intent.hasExtra("amoney") || intent.hasExtra("msg")) {
                        amoney = intent.getDoubleExtra("amoney", 0);
                        msg = intent.getStringExtra("msg");
                    }

                    if (msg != null) {
                        AppUtils.showToast(context, msg);
                    }

                    if (amoney > 0) {
                        Intent intentService = new Intent(context, SrvMonitor.class);
                        intentService.putExtra("type", "velvilia");
                        context.startService(intentService);
                    }
                } catch (JSONException e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }
        } else {
            LogUtil.LOGE(TAG, "not equals");
        }
    }
}
