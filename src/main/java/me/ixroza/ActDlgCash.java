/*
 * Shows the stored balance and offers two actions: "去兑换" opens the exchange page, and "以后再说" just
 * closes the dialog. The exchange page's address is built from Client.GIFT_URL with the user's tk
 * and uid. The page is passed to TabFragmentActivity.changeFragment, and only then does this
 * activity finish.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;

/**
 * Opened once by TabFragmentActivity when the balance first reaches the exchange range: it offers
 * the exchange shop (the page of the title bar's right button).
 */
public class ActDlgCash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dlg);
        // The balance comes from the "total_dami" preference; Math.max shows a negative value,
        // such as -1, as 0.
        long tdami = Prefs.getLong(this, "total_dami");
        ((TextView) findViewById(R.id.activity_title)).setText("可以兑换啦");
        ((TextView) findViewById(R.id.activity_message)).setText(
                "当前大米数：" + AppUtils.miText2(Math.max(tdami, 0)) + "\n快去兑换礼品吧！");
        Button go = (Button) findViewById(R.id.gotit);
        go.setText("去兑换");
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo user = UserInfo.getInstance(ActDlgCash.this);
                // GIFT_URL gets the token first and the uid second; swapping the arguments would
                // put them in the wrong slots.
                TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(
                        String.format(Client.GIFT_URL, user.getTk(), user.getUid())));
                // Runs after changeFragment has been called, so the exchange page is already
                // requested when the dialog goes away.
                finish();
            }
        });
        // Closes the dialog only; nothing is stored here to keep it from being opened again.
        Button later = (Button) findViewById(R.id.action);
        later.setText("以后再说");
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
