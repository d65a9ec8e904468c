/*
 * Stand-in for androidx.fragment.app.Fragment (AndroidX, not served by Maven Central as a plain jar).
 * Only the members this project calls or overrides. FragmentTransaction drives the lifecycle.
 */
package androidx.fragment.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity activity;
    Bundle arguments;
    View view;
    boolean resumed;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    /** True while the fragment is added, resumed and its view is shown. */
    public final boolean isVisible() {
        return activity != null && resumed && view != null && view.getVisibility() == View.VISIBLE;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
