/*
 * Greets a new user with the balance from extra "tdami". It offers a single button that closes the
 * dialog.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.ixroza.util.AppUtils;

/**
 * Welcome for a new user, opened once by the hot list (extra "tdami", the balance).
 */
public class ActDlgFirst extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dlg);
        // Absent extra means 0; Math.max keeps a negative value from being displayed.
        long tdami = getIntent().getLongExtra("tdami", 0);
        ((TextView) findViewById(R.id.activity_title)).setText("欢迎来到" + getString(R.string.app_name));
        ((TextView) findViewById(R.id.activity_message)).setText(
                "完成首页的任务就能赚取大米，大米可以兑换礼品。\n当前大米数：" + AppUtils.miText2(Math.max(tdami, 0)));
        Button start = (Button) findViewById(R.id.gotit);
        start.setText("开始赚钱");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The shared activity_dlg layout has a second button, which this dialog has no use for.
        findViewById(R.id.action).setVisibility(View.GONE);
    }
}
