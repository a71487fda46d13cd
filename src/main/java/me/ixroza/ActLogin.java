package me.ixroza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the login screen and the password recovery screens reached from it. The fragments switch
 * screens through the static changeFragment, as the tab screens do through TabFragmentActivity.
 */
public class ActLogin extends FragmentActivity {
    private static ActLogin current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // After a restore the fragment manager has put the last screen back itself.
        if (savedInstanceState == null) {
            changeFragment(LoginFragment.newInstance());
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    /**
     * Whether the screen's arguments carry this "fragment_type"; 1 means the screen runs inside
     * TabFragmentActivity. Missing arguments count as type 0.
     */
    public static boolean isFragmentType(Bundle args, int type) {
        return args != null && args.getInt("fragment_type", 0) == type;
    }

    /**
     * Replaces the screen shown, without a back stack: BACK leaves the login flow.
     */
    public static void changeFragment(Fragment fragment) {
        if (current != null) {
            current.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
