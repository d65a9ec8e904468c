/*
 * Stand-in for androidx.fragment.app.FragmentManager: keeps the fragments added to containers of one activity.
 */
package androidx.fragment.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentManager {
    final FragmentActivity activity;
    final Map<Fragment, Integer> added = new LinkedHashMap<Fragment, Integer>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The fragment most recently added to the container with this id, or null. */
    public Fragment findFragmentById(int id) {
        Fragment found = null;
        for (Map.Entry<Fragment, Integer> e : added.entrySet()) {
            if (e.getValue() == id) found = e.getKey();
        }
        return found;
    }
}
