/*
 * Confirms leaving the app, showing the balance passed in extra "tdami". The first button calls
 * ActivityCompat.finishAffinity on this activity. The second button only finishes this dialog,
 * which returns to the caller.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.ixroza.util.AppUtils;

/**
 * Asked on BACK at the root of TabFragmentActivity, with the balance (extra "tdami"). Exit closes
 * every activity of the app's task; cancel only closes this dialog.
 */
public class ActDlgExit extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dlg);
        // A missing extra reads as 0, and a negative one is clamped to 0 before miText2 formats
        // it.
        long tdami = getIntent().getLongExtra("tdami", 0);
        ((TextView) findViewById(R.id.activity_title)).setText("退出" + getString(R.string.app_name));
        ((TextView) findViewById(R.id.activity_message)).setText(
                "当前大米数：" + AppUtils.miText2(Math.max(tdami, 0)) + "\n确定要退出吗？");
        Button exit = (Button) findViewById(R.id.gotit);
        exit.setText("退出");
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity ends this activity and those below it in the task with the same
                // affinity, so the caller closes as well.
                ActivityCompat.finishAffinity(ActDlgExit.this);
            }
        });
        Button cancel = (Button) findViewById(R.id.action);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this dialog closes; the screen below stays as it was.
                finish();
            }
        });
    }
}
