package b.b.f.e;

import android.view.View;

/** Stand-in for the support library's PreferenceViewHolder (obfuscated name): a shown preference row. */
public class z {
    public final View itemView;

    public z(View itemView) {
        this.itemView = itemView;
    }

    /** The row's view with that id. */
    public View b(int id) {
        return itemView.findViewById(id);
    }
}
