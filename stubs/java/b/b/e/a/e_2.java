package b.b.e.a;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the support library's DialogFragment (obfuscated name): the dialog made by h(Bundle)
 * shows the fragment's view and lives as long as the fragment is added.
 */
public class e_2 extends i {
    /** The dialog theme. */
    public int Z;
    /** The dialog. */
    public Dialog da;
    /** Dismissed. */
    public boolean fa;
    /** Shown by me. */
    public boolean ga;
    /** View destroyed. */
    public boolean ea;
    /** The back-stack id. */
    public int ca = -1;

    public Dialog h(Bundle savedInstanceState) {
        return new Dialog(e(), Z);
    }

    /** Shows the dialog: adds the fragment under the tag. */
    public void a(t manager, String tag) {
        fa = false;
        ga = true;
        B transaction = manager.a();
        transaction.a(this, tag);
        ((b_2) transaction).a(false);
    }

    /** Dismisses the dialog and removes the fragment, or pops the back-stack entry that added it. */
    public void c(boolean allowStateLoss) {
        if (fa) {
            return;
        }
        fa = true;
        if (da != null) {
            da.dismiss();
        }
        if (getFragmentManager() == null) {
            return;
        }
        if (ca >= 0) {
            getFragmentManager().popBackStack(ca, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ca = -1;
        } else {
            B transaction = new t(getFragmentManager()).a();
            transaction.a(this);
            ((b_2) transaction).a(true);
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        da = h(savedInstanceState);
        da.setOnDismissListener(dialog -> c(true));
        return (LayoutInflater) da.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            da.setContentView(view);
        }
        da.setOwnerActivity(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        da.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ea = true;
        fa = true;
        da.dismiss();
    }
}
