/*
 * Speaks the given text through MainActivity.tts with QUEUE_FLUSH, which drops anything already
 * queued; every run uses the same utterance id "0".
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.speech.tts.TextToSpeech;

/**
 * Text Speech Task
 */
public class SpeakTask implements Runnable {

    public final CharSequence text;

    public SpeakTask(SpeakButtonListener speakButtonListener, CharSequence text) {
        super();
        this.text = text;
    }

    @Override
    public void run() {
        MainActivity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0");
    }
}
