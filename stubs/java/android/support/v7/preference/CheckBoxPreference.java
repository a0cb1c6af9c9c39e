package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import b.b.f.e.z;

/** Stand-in for the support library's CheckBoxPreference: a boolean that a click on the row turns over. */
public class CheckBoxPreference extends Preference {
    public CheckBox checkBox;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * defStyleAttr and defStyleRes are ignored here, unlike the support library, which uses them
     * to style the preference.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return preferences().getBoolean(key, Boolean.parseBoolean(defaultValue));
    }

    public void setChecked(boolean checked) {
        preferences().edit().putBoolean(key, checked).apply();
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public View onCreateWidget() {
        checkBox = new CheckBox(context);
        checkBox.setId(android.R.id.checkbox);
        checkBox.setClickable(false);
        return checkBox;
    }

    @Override
    public void a(z holder) {
        super.a(holder);
        checkBox.setChecked(isChecked());
    }

    @Override
    public void onClick() {
        boolean checked = !isChecked();
        if (a(Boolean.valueOf(checked))) {
            setChecked(checked);
        }
    }
}
