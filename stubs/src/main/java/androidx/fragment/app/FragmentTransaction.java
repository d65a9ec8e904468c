/*
 * Stand-in for androidx.fragment.app.FragmentTransaction: add creates the fragment's view into the container
 * and runs its lifecycle up to resumed; remove runs it down and takes the view out. Both run on commit.
 */
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<Runnable>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(final int containerViewId, final Fragment fragment) {
        ops.add(new Runnable() {
            public void run() {
                FragmentActivity activity = manager.activity;
                ViewGroup container = (ViewGroup) activity.findViewById(containerViewId);
                fragment.activity = activity;
                manager.added.put(fragment, containerViewId);
                fragment.onCreate(null);
                fragment.view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
                if (fragment.view != null && container != null) container.addView(fragment.view);
                fragment.onActivityCreated(null);
                fragment.onResume();
            }
        });
        return this;
    }

    public FragmentTransaction remove(final Fragment fragment) {
        ops.add(new Runnable() {
            public void run() {
                if (fragment == null || manager.added.remove(fragment) == null) return;
                fragment.onPause();
                fragment.onStop();
                View view = fragment.view;
                if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                fragment.view = null;
                fragment.onDestroy();
                fragment.activity = null;
            }
        });
        return this;
    }

    /**
     * Runs the queued ops at once, unlike AndroidX, which schedules the commit on the main thread
     * and returns a negative number when there is no back stack entry.
     */
    public int commitAllowingStateLoss() {
        for (Runnable op : ops) op.run();
        ops.clear();
        return 0;
    }
}
