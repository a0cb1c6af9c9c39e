package b.b.f.e;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import b.b.e.a.i;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (obfuscated name): shows, a row each,
 * the preferences inflated from an XML resource (a tag is a class's full name, or a class of
 * android.support.v7.preference).
 */
public abstract class q extends i {
    public final List<Preference> preferences = new ArrayList<>();

    /** Loads the preferences; called when the fragment is created. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // rootKey is always null here, while the support library passes the root key from the
        // fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public void addPreferencesFromResource(int xmlId) {
        XmlResourceParser parser = o().getXml(xmlId);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every tag below the root becomes a row in one flat list, unlike the support
                // library, which builds the nested preference hierarchy under a PreferenceScreen.
                if (event != XmlPullParser.START_TAG || parser.getDepth() == 1) {
                    continue;
                }
                String name = parser.getName();
                String className = name.contains(".") ? name : "android.support.v7.preference." + name;
                preferences.add((Preference) Class.forName(className)
                        .getConstructor(Context.class, AttributeSet.class).newInstance(e(), parser));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate the preferences", e);
        } finally {
            parser.close();
        }
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.g())) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(e());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Preference preference : preferences) {
            View row = preference.onCreateView(list);
            list.addView(row);
            preference.a(new z(row));
        }
        ScrollView scrollView = new ScrollView(e());
        scrollView.addView(list);
        return scrollView;
    }
}
