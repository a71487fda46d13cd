/*
 * Shows a dialog-styled activity whose message and optional hint come from intent extras and are
 * rendered as HTML. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, either closes the activity or relays a move-to-front request, with the broadcast's
 * extras, to DialogService. onNewIntent swaps in the newer intent before refreshing the texts, so
 * a reused instance shows the latest extras. Destroying the activity also sends a stop action to
 * DialogService.
 */
package me.ixroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.ixroza.service.DialogService;
import velvilia.plat.lib.LogUtil;

public class DataDialogActivity extends Activity {
    private static final String logTag = LogUtil.makeLogTag(DataDialogActivity.class);

    /**
     * Extra keys read by updateTexts; both values are passed through Html.fromHtml, so markup in
     * them is rendered.
     */
    public static final String KEY_ACTIVITY_MESSAGE = "dialog_message";
    public static final String KEY_ACTIVITY_HINT = "dialog_hint";
    /**
     * These two actions arrive through LocalBroadcastManager, so only broadcasts sent inside this
     * app's process reach the receiver.
     */
    public static final String ACTION_MZ_DATADIALOGACTIVITY_STOPSELF = "me.ixroza.intent.action.DataDialogActivity.STOPSELF";
    public static final String ACTION_MZ_DATADIALOGACTIVITY_MOVETASKTOFRONT = "me.ixroza.intent.action.DataDialogActivity.MOVETASKTOFRONT";
    private Activity activity;
    private LocalBroadcastManager localBroadcastManager;
    private TextView messageView;
    private TextView hintView;
    /**
     * On STOPSELF the activity finishes unless it is already finishing. On MOVETASKTOFRONT it
     * builds an explicit service intent with its own action and copies across the broadcast's
     * extras.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtil.LOGI(logTag, intent.getAction());
            if (ACTION_MZ_DATADIALOGACTIVITY_STOPSELF.equals(intent.getAction())) {
                if(!activity.isFinishing()) {
                    DataDialogActivity.this.finish();
                }
            } else if (ACTION_MZ_DATADIALOGACTIVITY_MOVETASKTOFRONT.equals(intent.getAction())) {
                Intent service = new Intent(activity.getApplicationContext(), DialogService.class);
                // The package is set on top of the explicit component, which keeps the request
                // inside this app's package.
                service.setPackage(activity.getPackageName());
                service.setAction("me.ixroza.intent.action.DialogService.DIALOG_MOVETASKTOFRONT");
                service.putExtras(intent.getExtras());
                activity.startService(service);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGI(logTag, "onCreate:savedInstanceState:" + savedInstanceState);
        // The receiver and click listener reach the activity through this field, so it must be set
        // before the receiver is registered below.
        activity = this;
        // A transparent window background leaves only the dialog layout visible over whatever is
        // behind it.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MZ_DATADIALOGACTIVITY_STOPSELF);
        filter.addAction(ACTION_MZ_DATADIALOGACTIVITY_MOVETASKTOFRONT);
        // Registered before the views exist. This pairing with unregisterReceiver in onDestroy is
        // what stops the receiver outliving the activity.
        localBroadcastManager.registerReceiver(receiver, filter);
        setContentView(R.layout.activity_corner_dlg);
        messageView = (TextView) findViewById(R.id.dialog_corner_message);
        hintView = (TextView) findViewById(R.id.dialog_corner_hint);
        Button button = (Button) findViewById(R.id.dialog_corner_gotit);
        button.setText(R.string.gotit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if(!activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
        // setFinishOnTouchOutside exists from API 11 on. Passing false means a tap outside the
        // window does not dismiss the dialog.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setFinishOnTouchOutside(false);
        }
        updateTexts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.LOGI(logTag, "onNewIntent:action:" + intent.getAction());
        super.onNewIntent(intent);
        // updateTexts reads getIntent(), so without setIntent it would redraw from the first
        // intent's extras.
        setIntent(intent);
        updateTexts();
    }

    /**
     * An empty or missing message leaves the current message text untouched. An empty or missing
     * hint hides the hint view, while a non-empty one sets it and makes it visible again.
     */
    private void updateTexts() {
        Intent intent = getIntent();
        String message = intent.getStringExtra(KEY_ACTIVITY_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(Html.fromHtml(message));
        }
        String hint = intent.getStringExtra(KEY_ACTIVITY_HINT); // dialog hint
        if (!TextUtils.isEmpty(hint)) {
            hintView.setText(Html.fromHtml(hint));
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.LOGI(logTag, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LOGI(logTag, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.LOGI(logTag, "onStop");
    }

    @Override
    protected void onDestroy() {
        // Any exception from starting the service is caught and logged, so super.onDestroy and the
        // unregister call below still run.
        try {
            Intent stopIntent = new Intent(activity, DialogService.class);
            stopIntent.setAction("me.ixroza.intent.action.DialogService.STOPSELF");
            startService(stopIntent);
        } catch (Exception e) {
            LogUtil.LOGE(logTag, e.getMessage(), e);
        }
        super.onDestroy();
        // Undoes the registration made in onCreate.
        localBroadcastManager.unregisterReceiver(receiver);
        LogUtil.LOGI(logTag, "onDestroy");
    }
}
