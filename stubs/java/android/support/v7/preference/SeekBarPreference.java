package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import b.b.f.e.z;

/**
 * Stand-in for the support library's SeekBarPreference: an int from android:min to android:max,
 * handed on when the user lets go of the seek bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public final int min;
    public final int max;
    public SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        min = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID, "min", 0);
        max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID, "max", 100);
    }

    public int getValue() {
        return preferences().getInt(key, defaultValue == null ? min : Integer.parseInt(defaultValue));
    }

    /** Sets the value. */
    public void j(int value) {
        // The value is stored without clamping, unlike the support library's setValue, which first
        // holds it between min and max.
        preferences().edit().putInt(key, value).apply();
        if (seekBar != null) {
            seekBar.setProgress(value - min);
        }
    }

    @Override
    public View onCreateWidget() {
        seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void a(z holder) {
        super.a(holder);
        seekBar.setProgress(getValue() - min);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        int value = min + bar.getProgress();
        if (value != getValue() && a(Integer.valueOf(value))) {
            j(value);
        } else {
            bar.setProgress(getValue() - min);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }
}
