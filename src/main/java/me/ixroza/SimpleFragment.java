package me.ixroza;

import android.support.v4.app.Fragment;

/**
 * Base of the full-screen fragments: TabFragmentActivity hides its title bar for them.
 */
public class SimpleFragment extends Fragment {
}
