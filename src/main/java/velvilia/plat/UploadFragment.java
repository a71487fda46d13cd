package velvilia.plat;

import android.support.v4.app.Fragment;

/**
 * Base type of the platform's upload screens, so hosts can recognise one whatever its concrete
 * class (TabFragmentActivity's title bar and transition checks).
 */
public abstract class UploadFragment extends Fragment {
}
