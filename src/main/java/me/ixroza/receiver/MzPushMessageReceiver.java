/*
 * Handles callbacks from the MiPush SDK's PushMessageReceiver. Most callbacks only log. A tapped
 * notification whose JSON content names the task action opens TabFragmentActivity with the task
 * payload, and a successful registration binds the current user id as alias and user account.
 */
package me.ixroza.receiver;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import me.ixroza.TabFragmentActivity;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;

public class MzPushMessageReceiver extends PushMessageReceiver {
    private final static String TAG = LogUtil.makeLogTag(MzPushMessageReceiver.class);
    /**
     * This string is both the value expected in the notification's action field and the action of
     * the Intent that opens TabFragmentActivity.
     */
    public final static String ACTION_MZ_PUSH_CATEGORY_TASK = "me.ixroza.intent.action.Push.Category.TASK";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtil.LOGI(TAG, "onReceivePassThroughMessage is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.LOGI(TAG, "onNotificationMessageClicked is called. " + message.toString());

        try {
            // The content must be a JSON object. optString returns an empty string for missing
            // fields, so a payload without action opens nothing, and malformed JSON is caught
            // below.
            JSONObject jsonObject = new JSONObject(message.getContent());
            String action = jsonObject.optString("action");
            String actionJson = jsonObject.optString("actionJson");
            if (ACTION_MZ_PUSH_CATEGORY_TASK.equals(action)) {
                Intent intent = new Intent(context, TabFragmentActivity.class);
                intent.setAction(ACTION_MZ_PUSH_CATEGORY_TASK);
                intent.setPackage(context.getPackageName());
                // actionJson is forwarded unchanged as a string extra.
                intent.putExtra("actionJson", actionJson);
                // NEW_TASK is needed to start an activity from a non-Activity context; SINGLE_TOP
                // and REORDER_TO_FRONT bring an existing instance forward instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.LOGI(TAG, "onNotificationMessageArrived is called. " + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtil.LOGI(TAG, "onCommandResult is called. " + message.toString());

        String command = message.getCommand();
        if ("register".equals(command)) {
            // Alias and account are set only when registration succeeded (result code 0) and a uid
            // exists, so pushes addressed to that uid reach this device.
            if (message.getResultCode() == 0 && UserInfo.getInstance(context).getUid() != null) {
                MiPushClient.setAlias(context, UserInfo.getInstance(context).getUid(), null);
                MiPushClient.setUserAccount(context, UserInfo.getInstance(context).getUid(), null);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtil.LOGI(TAG, "onReceiveRegisterResult is called. " + message.toString());

        String command = message.getCommand();
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                LogUtil.LOGI(TAG, "Register push success.");
            } else {
                LogUtil.LOGI(TAG, "Register push fail.");
            }
        } else {
            LogUtil.LOGI(TAG, message.getReason());
        }
    }
}
