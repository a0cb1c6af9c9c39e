package b.b.e.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment (obfuscated name), on the platform's
 * android.app.Fragment: the platform's lifecycle calls reach the obfuscated members.
 */
public class i extends Fragment {
    /** The host while attached. */
    public n u;
    /** Added to an activity. */
    public boolean m;
    /** The super-called flag. */
    public boolean I;
    /** The arguments. */
    public Bundle i_2;

    public void g(Bundle arguments) {
        i_2 = arguments;
    }

    public Activity e() {
        return getActivity();
    }

    public Context h() {
        return getContext();
    }

    public Resources o() {
        return getResources();
    }

    /** On attach. */
    public void a(Context context) {
        I = true;
        Activity activity = u == null ? null : u.a;
        if (activity != null) {
            I = false;
            a(activity);
        }
    }

    /** On attach, for fragments that want the Activity. */
    public void a(Activity activity) {
        I = true;
    }

    /** On create. */
    public void b(Bundle savedInstanceState) {
        I = true;
    }

    /** The fragment's view, or null. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        u = new n(getActivity());
        m = true;
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        u = null;
        m = false;
    }
}
