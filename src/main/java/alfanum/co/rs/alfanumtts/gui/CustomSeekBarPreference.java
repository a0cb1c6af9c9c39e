/*
 * A seek-bar preference whose title gets the same restyling as the check-box preference: text size
 * from pref_title_font_size and a 5-pixel left padding, applied after the superclass version of a.
 * Each constructor stores the context that the override reads the resource through.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.content.Context;
import android.support.v7.preference.SeekBarPreference;
import android.util.AttributeSet;
import android.widget.TextView;

import b.b.f.e.z;

import com.unicef.cboardSER.R;

public class CustomSeekBarPreference extends SeekBarPreference {
    
    public Context context;
    
    public CustomSeekBarPreference(Context context) {
        // The one- and two-argument constructors pass this app's R.attr.seekBarPreferenceStyle as
        // the default style attribute and 0 as the style resource.
        super(context, null, R.attr.seekBarPreferenceStyle, 0);
        this.context=context;
    }

    public CustomSeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.attr.seekBarPreferenceStyle, 0);
        this.context=context;
    }

    public CustomSeekBarPreference(Context context, AttributeSet attrs,
            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr, 0);
        this.context=context;
    }
    
    public CustomSeekBarPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
    }
    
    @Override
    public void a(final z holder) {        
        super.a(holder);

        TextView title = (TextView) holder.b(android.R.id.title);
        // With a single argument, setTextSize reads the value in sp; setPadding takes raw pixels
        // and sets top, right and bottom to zero.
        title.setTextSize(context.getResources().getInteger(R.integer.pref_title_font_size));
        title.setPadding(5, 0, 0, 0);

    }
    
}
