/*
 * A check-box preference that resizes its title text from the pref_title_font_size integer
 * resource and gives it a 5-pixel left padding, after the superclass version of a has run. Each
 * constructor keeps the context because the override of a reads that resource through it. The
 * one-argument constructor passes a null attribute set, and the three-argument one passes 0 as the
 * style resource.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.TextView;

import b.b.f.e.z;

import com.unicef.cboardSER.R;

public class CustomCheckBoxPreference extends CheckBoxPreference {
    
    public Context context;
    
    public CustomCheckBoxPreference(Context context)
    {
        super(context, null);
        this.context=context;
       
    }

    public CustomCheckBoxPreference(Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
        this.context=context;
    }

    public CustomCheckBoxPreference(Context context,
            AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle, 0);
        this.context=context;
    }

    public CustomCheckBoxPreference(Context context,
            AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context=context;
    }
    
    @Override
    public void a(final z holder) {
        
        super.a(holder);
        
        TextView title = (TextView) holder.b(android.R.id.title);
        // setTextSize with a single argument treats the integer as scaled pixels (sp).
        title.setTextSize(context.getResources().getInteger(R.integer.pref_title_font_size));
        title.setPadding(5, 0, 0, 0);
    }
    
}
