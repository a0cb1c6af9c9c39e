package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Stand-in for the support library's EditTextPreference: a text edited in a dialog. */
public class EditTextPreference extends Preference {

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return preferences().getString(key, defaultValue);
    }

    @Override
    public void onClick() {
        EditText editText = new EditText(context);
        editText.setText(getText());
        // A platform AlertDialog shows straight from the click, unlike the support library, which
        // opens a dialog fragment.
        new AlertDialog.Builder(context).setTitle(title).setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = editText.getText().toString();
                    if (a(text)) {
                        preferences().edit().putString(key, text).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
