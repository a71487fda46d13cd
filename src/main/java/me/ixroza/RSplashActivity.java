package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The splash MyApplication shows when a registered user comes back after more than 30 minutes in
 * the background: the cover for two seconds, then the screen the user left.
 */
public class RSplashActivity extends Activity {
    private final Handler handler = new Handler();
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActCover.coverView(this));
        handler.postDelayed(close, 2000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(close);
        super.onDestroy();
    }
}
