package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.b.f.e.z;

/**
 * Stand-in for the support library's Preference: one row of the settings list, on platform views.
 * The row's widget hands a new value to a(Object), and a value the listener accepts persists in the
 * default SharedPreferences under the key.
 */
public class Preference {
    public static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public final Context context;
    public final String key;
    public final String title;
    public final String defaultValue;
    public OnPreferenceChangeListener changeListener;
    public OnPreferenceClickListener clickListener;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        key = attribute(attrs, "key");
        title = attribute(attrs, "title");
        defaultValue = attribute(attrs, "defaultValue");
    }

    public String attribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        int resourceId = attrs.getAttributeResourceValue(ANDROID, name, 0);
        return resourceId != 0 ? context.getString(resourceId) : attrs.getAttributeValue(ANDROID, name);
    }

    public SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The key. */
    public String g() {
        return key;
    }

    /** Asks the change listener about the new value; returns its answer. */
    public boolean a(Object newValue) {
        return changeListener == null || changeListener.a(this, newValue);
    }

    /** Binds the row. */
    public void a(z holder) {
        ((TextView) holder.b(android.R.id.title)).setText(title);
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    /** Makes the row: the title above the widget of the kind. */
    public View onCreateView(ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(24, 16, 24, 16);
        TextView titleView = new TextView(context);
        titleView.setId(android.R.id.title);
        row.addView(titleView);
        View widget = onCreateWidget();
        if (widget != null) {
            row.addView(widget);
        }
        row.setOnClickListener(view -> {
            onClick();
            if (clickListener != null) {
                clickListener.a(this);
            }
        });
        return row;
    }

    public View onCreateWidget() {
        return null;
    }

    public void onClick() {
    }

    public interface OnPreferenceChangeListener {
        boolean a(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean a(Preference preference);
    }
}
