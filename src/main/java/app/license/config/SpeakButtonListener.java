/*
 * Copies the input field's text to a string on the click's thread, then starts a new thread per
 * click to speak it, so the click handler returns without waiting for the speak call.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.view.View;

/**
 * Speaks the entered text on a background thread when clicked.
 */
public class SpeakButtonListener implements View.OnClickListener{

    public final MainActivity activity;

    public SpeakButtonListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        CharSequence text = MainActivity.getInputText(activity).getText().toString();
        new Thread(new SpeakTask(this, text)).start();
    }
}
