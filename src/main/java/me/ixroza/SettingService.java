package me.ixroza;

import android.app.IntentService;
import android.content.Intent;

import me.ixroza.util.ApiResult;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;

/**
 * Sends the profile that SettingFragment has already saved locally (extras "nick", "gender" 0/1/2,
 * "birthday" "yyyy-MM") to the server, on the service's worker thread.
 */
public class SettingService extends IntentService {
    private static final String TAG = LogUtil.makeLogTag(SettingService.class);
    public static final String ACTION_MANAGEMENT = "me.ixroza.intent.action.MANAGEMENT";

    public SettingService() {
        super("SettingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_MANAGEMENT.equals(intent.getAction())) {
            return;
        }
        String nick = intent.getStringExtra("nick");
        int gender = intent.getIntExtra("gender", 0);
        String birthday = intent.getStringExtra("birthday");
        ApiResult result = Client.accountManagement(nick, gender, birthday, this);
        // No screen waits for the reply; a refusal is only logged.
        if (result.handleResult(null, "management")) {
            LogUtil.LOGI(TAG, "profile saved");
        }
    }
}
