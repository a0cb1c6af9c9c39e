package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's RecyclerView: only the label that TextHelper reads. */
public class RecyclerView extends View {

    public RecyclerView(Context context) {
        super(context);
    }

    /** A short text naming the view. */
    public String k() {
        return " " + super.toString() + ", context:" + getContext();
    }
}
