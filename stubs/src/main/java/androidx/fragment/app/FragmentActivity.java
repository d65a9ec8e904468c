/*
 * Stand-in for androidx.fragment.app.FragmentActivity: an Activity that hosts fragments.
 */
package androidx.fragment.app;

import android.app.Activity;

/**
 * Lazily creates one FragmentManager per activity.
 */
public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }
}
